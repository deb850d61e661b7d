/*
 * Turns cash-session reports and customer exchange tickets into simple text PDFs and hands them to
 * a preview screen for sharing. Each entry point builds a flat list of PdfLine values: the office
 * header, a title, then lines per session or per operation. Some entry points first ask, through a
 * dialog, whether to use the plain share sheet or WhatsApp. openPdfPreview then writes the file
 * with writePdf, which lays the lines out on pages using wrapLine. It starts PdfPreviewActivity
 * with a FileProvider URI, the chosen target package and a short message. A failed write shows a
 * toast instead.
 */
package com.pelmenia.gestiondevises

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Page size and margin are in PDF points. The margin is kept at the left, top and bottom, and on
 * the right through the wrap width: 595 - 2 × 40 = 515 points of text width.
 */
private const val PAGE_WIDTH = 595
private const val PAGE_HEIGHT = 842
private const val MARGIN = 40f
/**
 * Must equal the authority of the app's declared FileProvider, or getUriForFile throws when the
 * URI is built.
 */
private const val FILE_PROVIDER_AUTHORITY = "com.pelmenia.gestiondevises.fileprovider"
/**
 * Passed as targetPackage when the user picks the second dialog choice; null stands for the plain
 * share sheet.
 */
private const val WHATSAPP_PACKAGE = "com.whatsapp"

/** One line of a PDF; long texts are wrapped to the page width when drawn. */
private data class PdfLine(val text: String, val size: Float = 11f, val bold: Boolean = false)

/** Shares one session's report through the plain share sheet. */
fun shareCashReportPdf(context: Context, settings: AppSettings, session: CashSession, ops: List<ExchangeOperation>) {
    val situation = cashPdfSituation(settings, session, ops)
    val lines = officeHeader(settings) +
        PdfLine(text(settings, "Rapport de caisse", "Cash session report"), 14f, true) +
        PdfLine("") +
        sessionLines(settings, situation)
    val title = text(settings, "Rapport caisse N° ", "Cash report No. ") + formatCashNumber(session.cashNumber)
    /**
     * This path never offers WhatsApp: the target package is null and no preview message is sent.
     */
    openPdfPreview(context, settings, "caisse-" + formatCashNumber(session.cashNumber) + ".pdf", lines, title, null, "")
}

/** Shares the sessions of a period in one PDF, headed by the period label. */
fun shareGroupedCashReportPdf(
    context: Context,
    settings: AppSettings,
    sessions: List<CashSession>,
    allOperations: List<ExchangeOperation>,
    periodLabel: String
) {
    // No target package is passed, so grouped reports started from here always go to the plain
    // share sheet.
    openGroupedReport(context, settings, sessions, allOperations, periodLabel, null)
}

/** Offers the section's grouped report for plain sharing or straight to WhatsApp. */
internal fun showSettingsSectionReportPdfOptions(
    context: Context,
    settings: AppSettings,
    section: CashReportSection,
    ops: List<ExchangeOperation>
) {
    // The section label both titles the choice dialog and heads the grouped report.
    showSendChoice(context, settings, text(settings, "Rapport PDF : ", "PDF report: ") + section.label) { targetPackage ->
        openGroupedReport(context, settings, section.sessions, ops, section.label, targetPackage)
    }
}

/** Builds the customer's ticket for one operation, then offers plain sharing or WhatsApp. */
fun sendOperationTicket(context: Context, settings: AppSettings, operation: ExchangeOperation) {
    val reference = settings.referenceCurrency
    val lines = officeHeader(settings) + listOf(
        PdfLine(text(settings, "Ticket de change", "Exchange receipt"), 14f, true),
        PdfLine(""),
        PdfLine(text(settings, "Date : ", "Date: ") + displayDate(operation.date)),
        PdfLine(text(settings, "Opération : ", "Operation: ") + operationLabel(operation.type, settings)),
        PdfLine(text(settings, "Devise : ", "Currency: ") + operation.currency),
        PdfLine(text(settings, "Montant : ", "Amount: ") + money(operation.amount, operation.currency)),
        PdfLine(text(settings, "Taux : ", "Rate: ") + operation.rate.formatProNumber() + " " + reference),
        PdfLine(text(settings, "Total : ", "Total: ") + money(operation.value(), reference), 13f, true),
    )
    // Short message sent with the PDF, e.g. "Achat 50 USD à 610 = 30 500,00 XOF".
    val previewText = operationLabel(operation.type, settings) + " " + operation.amount.formatProNumber() + " " +
        operation.currency + text(settings, " à ", " at ") + operation.rate.formatProNumber() + " = " +
        money(operation.value(), reference)
    val title = text(settings, "Ticket de change", "Exchange receipt")
    // The PDF is written only after the user picks a choice, so cancelling the dialog writes
    // nothing. The file name uses the first 8 characters of the operation id, or the whole id when
    // it is shorter.
    showSendChoice(context, settings, title) { targetPackage ->
        openPdfPreview(context, settings, "ticket-" + operation.id.take(8) + ".pdf", lines, title, targetPackage, previewText)
    }
}

private fun openGroupedReport(
    context: Context,
    settings: AppSettings,
    sessions: List<CashSession>,
    allOperations: List<ExchangeOperation>,
    periodLabel: String,
    targetPackage: String?
) {
    // A mutable copy of the header, so the session blocks can be appended. An empty session list
    // still yields the header, the title and a count of 0.
    val lines = ArrayList(officeHeader(settings))
    lines += PdfLine(text(settings, "Rapport groupé : ", "Grouped report: ") + periodLabel, 14f, true)
    lines += PdfLine(text(settings, "Caisses : ", "Cash sessions: ") + sessions.size)
    sessions.forEach { session ->
        lines += PdfLine("")
        lines += sessionLines(settings, cashPdfSituation(settings, session, allOperations))
    }
    // Every run of characters other than ASCII letters and digits becomes one dash, outer dashes
    // are dropped, and a blank result falls back to "periode". Example: "Février / S1" gives
    // "rapport-F-vrier-S1.pdf".
    val fileName = "rapport-" + periodLabel.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').ifBlank { "periode" } + ".pdf"
    openPdfPreview(context, settings, fileName, lines, text(settings, "Rapport ", "Report ") + periodLabel, targetPackage, "")
}

/**
 * The session's operations with its contributions and withdrawals, its current position per
 * currency and a summary for every currency it opened with or dealt in.
 */
private fun cashPdfSituation(settings: AppSettings, session: CashSession, ops: List<ExchangeOperation>): CashPdfSituation {
    // The summaries use the operations historyOperations returns for this session, while
    // sessionPositions is given the whole ops list together with the session.
    val operations = historyOperations(ops, settings, session)
    // The currency order is the opening positions first, then any new currencies from the
    // operations, each listed once.
    val currencies = (session.openingPositions.map { it.currency } + operations.map { it.currency }).distinct()
    val analyses = currencies.map { it to currencySummary(it, operations, session.openingPositions) }
    return CashPdfSituation(session, operations, sessionPositions(session, ops, settings), analyses)
}

private fun officeHeader(settings: AppSettings): List<PdfLine> {
    val phone = completeOfficePhone(settings)
    // A blank office name prints "GAV Devises" instead. Blank address or phone lines are dropped
    // by listOfNotNull, and the final empty line separates the header from what follows.
    return listOfNotNull(
        PdfLine(settings.officeName.ifBlank { "GAV Devises" }, 16f, true),
        settings.officeAddress.takeIf { it.isNotBlank() }?.let { PdfLine(it) },
        phone.takeIf { it.isNotBlank() }?.let { PdfLine(text(settings, "Tél : ", "Phone: ") + it) },
        PdfLine(""),
    )
}

private fun sessionLines(settings: AppSettings, situation: CashPdfSituation): List<PdfLine> {
    val session = situation.session
    val reference = settings.referenceCurrency
    val lines = ArrayList<PdfLine>()
    lines += PdfLine(text(settings, "Caisse N° ", "Cash No. ") + formatCashNumber(session.cashNumber) + " • " + displayDate(session.date), 13f, true)
    // A session with no closing amount is reported as still open instead of showing a figure.
    lines += PdfLine(
        text(settings, "Ouverture : ", "Opening: ") + money(session.opening, reference) + " • " +
            text(settings, "Clôture : ", "Closing: ") +
            (session.closing?.let { money(it, reference) } ?: text(settings, "caisse ouverte", "still open"))
    )
    // Only purchases and sales are counted here; contributions and withdrawals are listed
    // separately further down.
    val count = situation.operations.count { it.type == OperationType.ACHAT || it.type == OperationType.VENTE }
    lines += PdfLine(text(settings, "Opérations : ", "Operations: ") + count)
    // Each currency block gives amounts in that currency with their reference-currency values in
    // brackets, then the profit and the position found for the same currency in
    // situation.positions.
    situation.analyses.forEach { (currency, summary) ->
        val position = situation.positions.first { it.currency == currency }.amount
        lines += PdfLine(currency, 11f, true)
        lines += PdfLine(
            text(settings, "Achats : ", "Purchases: ") + money(summary.purchased, currency) + " (" + money(summary.purchaseValue, reference) + ") • " +
                text(settings, "Ventes : ", "Sales: ") + money(summary.sold, currency) + " (" + money(summary.saleValue, reference) + ")"
        )
        lines += PdfLine(
            text(settings, "Bénéfice : ", "Profit: ") + money(summary.profit, reference) + " • " +
                text(settings, "Position : ", "Position: ") + money(position, currency)
        )
    }
    val movements = situation.operations.filter { it.type == OperationType.APPORT || it.type == OperationType.RETRAIT }
    // When there are no movements, this single line takes the place of the list.
    if (movements.isEmpty()) {
        lines += PdfLine(text(settings, "Aucun apport ni retrait", "No contributions or withdrawals"))
    }
    // A non-blank note follows the amount after a dash.
    movements.forEach {
        lines += PdfLine(
            operationLabel(it.type, settings) + " • " + displayDate(it.date) + " : " + money(it.amount, it.currency) +
                if (it.note.isBlank()) "" else " – " + it.note
        )
    }
    return lines
}

/** Asks whether to share the PDF through the share sheet or straight to WhatsApp. */
private fun showSendChoice(context: Context, settings: AppSettings, title: String, send: (targetPackage: String?) -> Unit) {
    // Order matters: the click handler maps index 1 to WHATSAPP_PACKAGE and any other index to
    // null.
    val choices = arrayOf(text(settings, "Partager le PDF", "Share the PDF"), text(settings, "Envoyer sur WhatsApp", "Send via WhatsApp"))
    // Dialogs belong to the main thread, wherever the request comes from.
    Handler(context.mainLooper).post {
        // The negative button has no listener, so Cancel just closes the dialog without calling
        // send.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(choices) { _, which -> send(if (which == 1) WHATSAPP_PACKAGE else null) }
            .setNegativeButton(text(settings, "Annuler", "Cancel"), null)
            .show()
    }
}

/** Writes the lines to cacheDir/reports/[fileName] and opens the PDF preview on it. */
private fun openPdfPreview(
    context: Context,
    settings: AppSettings,
    fileName: String,
    lines: List<PdfLine>,
    title: String,
    targetPackage: String?,
    previewText: String
) {
    // Only IOException is caught. In that case the toast is shown and no preview activity starts.
    val uri = try {
        writePdf(context, fileName, lines)
    } catch (e: IOException) {
        Toast.makeText(context, text(settings, "Impossible de créer le PDF.", "The PDF could not be created."), Toast.LENGTH_LONG).show()
        return
    }
    val intent = PdfPreviewActivity.createIntent(context, uri, title, targetPackage, previewText)
    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK,
    // otherwise Android refuses the start.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/** Draws the lines top to bottom on A4 pages, starting a new page when one is full. */
private fun writePdf(context: Context, fileName: String, lines: List<PdfLine>): Uri {
    val document = PdfDocument()
    try {
        // page stays null until the first part is drawn, so an empty list of lines produces a
        // document with no page.
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 0f
        for (line in lines) {
            // A new Paint is made for each line, because the size and weight vary from line to
            // line.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = line.size
                typeface = if (line.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            // Every wrapped part advances y by 1.5 × the text size. Example: an 11-point line
            // takes 16.5 points and a 14-point title takes 21.
            val height = line.size * 1.5f
            for (part in wrapLine(line.text, paint)) {
                // A part that would cross the bottom margin finishes the current page and opens
                // the next one. There y restarts at the top margin and is increased before
                // drawing, so y is the text's baseline.
                if (page == null || y + height > PAGE_HEIGHT - MARGIN) {
                    page?.let(document::finishPage)
                    // Page numbers start at 1 and increase with each new page.
                    pageNumber++
                    page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                    y = MARGIN
                }
                y += height
                page.canvas.drawText(part, MARGIN, y, paint)
            }
        }
        page?.let(document::finishPage)
        // Creates cacheDir/reports if it is missing; an existing file with the same name is
        // overwritten.
        val file = File(File(context.cacheDir, "reports").apply { mkdirs() }, fileName)
        file.outputStream().use { document.writeTo(it) }
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    } finally {
        // Closed after writeTo has finished, on both the success and the failure path.
        document.close()
    }
}

/** Cuts a text into parts that fit between the margins, at a space when there is one. */
private fun wrapLine(text: String, paint: Paint): List<String> {
    val parts = ArrayList<String>()
    var rest = text
    // The loop runs at least once, so an empty text still yields one empty part, which writePdf
    // draws as a blank line.
    do {
        // breakText counts the characters that fit in 515 points. At least one is taken, so a
        // single glyph wider than the line still advances, and never more than what remains.
        var count = paint.breakText(rest, true, PAGE_WIDTH - 2 * MARGIN, null).coerceAtLeast(1).coerceAtMost(rest.length)
        if (count < rest.length) {
            // When text remains, the cut moves back to the last space at or before count, and
            // trimStart drops that space from the rest. A space only at index 0, or no space at
            // all, leaves the word split mid-way.
            val space = rest.lastIndexOf(' ', count)
            if (space > 0) count = space
        }
        parts += rest.substring(0, count)
        rest = rest.substring(count).trimStart()
    } while (rest.isNotEmpty())
    return parts
}
