/*
 * Fetches a currency's rate against the reference currency, posting a searching message before the
 * suspending fetch and a result or error message after it.
 */
package com.pelmenia.gestiondevises

internal suspend fun refreshOnlineRate(
    settings: AppSettings,
    currencyCode: String,
    onOnlineRateMessageChange: (String) -> Unit,
    onOnlineRateChange: (String) -> Unit
) {
    onOnlineRateMessageChange(
        text(
            settings,
            "Recherche du taux en ligne…",
            "Searching for the online rate…"
        )
    )

    val rate = fetchOnlineRate(
        currencyCode,
        settings.referenceCurrency
    )

    if (rate.isSuccess) {
        val value = rate.getOrThrow()
        onOnlineRateChange(value.formatProNumber())

        // The code is uppercased only for display; the fetch used it as given.
        onOnlineRateMessageChange(
            "1 ${currencyCode.uppercase()} = ${value.formatProNumber()} ${settings.referenceCurrency}"
        )
    } else {
        // On failure the rate callback is not called, so the rate shown before stays as it was.
        onOnlineRateMessageChange(
            text(
                settings,
                "Taux indisponible. Vérifiez la connexion Internet et le code devise.",
                "Rate unavailable. Check the Internet connection and currency code."
            )
        )
    }
}
