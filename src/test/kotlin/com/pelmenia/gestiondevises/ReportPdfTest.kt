/*
 * Checks that cash reports become PDFs opened in PdfPreviewActivity, and that the preview sends
 * them. startedPdf reads the next started intent and the PDF behind its content URI. assertPages
 * uses PDFBox to check the page count and that page one is not blank. Report tests seed AppStore
 * and use the Paramètres screen through openCashReports. Preview tests build the activity and move
 * its composition into the compose rule with takeComposeContent.
 */
package com.pelmenia.gestiondevises

import android.app.AlertDialog
import android.os.Looper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The preview intent the app just started, and the bytes behind its URI. */
internal fun startedPdf(): Pair<Intent, ByteArray> {
    val app = RuntimeEnvironment.getApplication()
    // nextStartedActivity removes the intent from Robolectric's queue, so each call returns the
    // following start.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(PdfPreviewActivity::class.java.name, intent.component?.className)
    val uri = Uri.parse(intent.getStringExtra("pdf_uri"))
    val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // Every PDF starts with %PDF, so a non-PDF stream fails here before PDFBox parses it.
    assertEquals("%PDF", String(bytes, 0, 4))
    return intent to bytes
}

@RunWith(RobolectricTestRunner::class)
class ReportPdfTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(referenceCurrency = "XOF", officeName = "Bureau Test", language = "fr")
    private val session = CashSession(id = "s1", date = "2025-03-12", opening = 1000.0, cashNumber = 1,
        openingPositions = listOf(CashPosition("USD", 100.0, 600.0)))
    private val operation = ExchangeOperation(date = "2025-03-12", type = OperationType.ACHAT, currency = "USD",
        amount = 50.0, rate = 610.0, sessionId = "s1")

    private fun assertPages(bytes: ByteArray, count: Int) = Loader.loadPDF(bytes).use { pdf ->
        assertEquals(count, pdf.numberOfPages)
        val image = PDFRenderer(pdf).renderImage(0)
        // Samples every second pixel in both directions and counts those whose low byte (blue) is
        // below 128; an all-white page gives 0.
        val dark = (0 until image.height step 2).sumOf { y -> (0 until image.width step 2).count { x -> image.getRGB(x, y) and 0xFF < 128 } }
        assertTrue("page 1 is blank", dark > 100)
    }

    /** Two closed sessions of March 2025 with an operation each, then Paramètres > Caisse. */
    private fun openCashReports() {
        val store = AppStore(app)
        store.saveSettings(settings)
        // Dated 14 March with cash number 2, so both sessions fall in March 2025 and month
        // grouping gives one section.
        val second = session.copy(id = "s2", date = "2025-03-14", cashNumber = 2)
        store.saveSessions(listOf(session, second).map { it.copy(closing = 1000.0, closedAt = 1L) })
        store.saveOperations(listOf(operation, operation.copy(id = "o2", sessionId = "s2")))
        AppDriver(rule).start().logIn().click("Paramètres")
    }

    @Test
    fun sessionReportOpensPreviewOfOnePage() {
        openCashReports()
        // Several nodes can carry this label; index 0 takes the first one found.
        rule.onAllNodesWithText("Partager le rapport")[0].performClick()
        assertPages(startedPdf().second, 1)
    }

    @Test
    fun groupedReportOfTheMonthOffersWhatsAppOrPlainSharing() {
        openCashReports()
        rule.onNodeWithText("Par mois").performClick()
        rule.onNodeWithText("Exporter le rapport groupé").performScrollTo().performClick()
        assertEquals("Rapport Mars 2025", startedPdf().first.getStringExtra("pdf_title"))
        rule.onNodeWithText("Télécharger rapport PDF").performScrollTo().performClick()
        // Idling Compose and then the main looper lets posted work run, so the AlertDialog exists
        // before it is looked up.
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        // Item 1 must be the WhatsApp choice, as the package extra checked below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        val (intent, bytes) = startedPdf()
        assertEquals("com.whatsapp", intent.getStringExtra("pdf_target_package"))
        assertPages(bytes, 1)
    }

    private fun showPreview(intent: Intent): PdfPreviewActivity {
        // takeComposeContent fails unless setContent ran during setup's create, start and resume.
        val activity = Robolectric.buildActivity(PdfPreviewActivity::class.java, intent).setup().get()
        rule.setContent(activity.takeComposeContent())
        // Waits up to 20 seconds for the one-page counter, that is, until a page has been shown.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Page 1 / 1").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    @Test
    fun previewShowsPageAndSends() {
        shareCashReportPdf(app, settings, session, listOf(operation))
        val intent = startedPdf().first
        val activity = showPreview(intent)
        rule.onNodeWithText("Envoyer").performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun previewToWhatsAppWithoutItShowsToast() {
        shareCashReportPdf(app, settings, session, listOf(operation))
        val uri = Uri.parse(startedPdf().first.getStringExtra("pdf_uri"))
        // Same file with com.whatsapp as target; Robolectric installs no such app by default, so
        // sending only shows the toast.
        showPreview(PdfPreviewActivity.createIntent(app, uri, "Rapport", "com.whatsapp"))
        rule.onNodeWithText("Envoyer").performClick()
        assertEquals("L’application demandée n’est pas installée.", ShadowToast.getTextOfLatestToast())
    }
}
