// Stands in for the online exchange-rate service that fetchOnlineRate asks (GET <base URL>/<CODE>,
// answer {"rates": {...}}), on this machine: the JDK's HttpServer on 127.0.0.1 answers from a rates
// table given at start. Point the app at it with -Dgav.rates.url=http://127.0.0.1:<port>.
package com.pelmenia.gestiondevises.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Entries read "USD:XOF=600.5" (1 USD = 600.5 XOF). `/<BASE>` answers the rates of BASE; a base
 * with no entry (the inverse of an entry included) answers 404. Port 0 takes any free port.
 */
class RatesServer(port: Int, entries: List<String>) {
    private val rates: Map<String, Map<String, Double>> = entries.map { entry ->
        val (pair, rate) = entry.split('=')
        val (base, quote) = pair.split(':')
        Triple(base.trim().uppercase(), quote.trim().uppercase(), rate.trim().toDouble())
    }.groupBy({ it.first }, { it.second to it.third }).mapValues { it.value.toMap() }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val base = exchange.requestURI.path.trimEnd('/').substringAfterLast('/').uppercase()
            val table = rates[base]
            val body = if (table == null) {
                """{"result":"error","error-type":"unsupported-code"}"""
            } else {
                val quotes = table.entries.joinToString(",") { "\"${it.key}\":${it.value}" }
                """{"result":"success","base_code":"$base","rates":{$quotes}}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (table == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}

/** Arguments: port, then entries such as USD:XOF=600.5 EUR:XOF=655.957. Runs until killed. */
fun main(args: Array<String>) {
    val server = RatesServer(args.firstOrNull()?.toInt() ?: 0, args.drop(1))
    println("Rates stand-in listening; start the app with -Dgav.rates.url=${server.url}")
    Thread.currentThread().join()
}
