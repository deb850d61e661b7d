/*
 * Tests the Pro tab of the settings and the agency features it drives: adding and disabling
 * agencies, and the active agency choosing which sessions show. It also covers per-agency office
 * details and report header, cashier users without admin rights, and the compliance review list.
 * Pro entries sit in a lazy list tagged proList, so each lookup there first scrolls the list to
 * the node. restart() plus a new logIn switches between the admin and an added user.
 */
package com.pelmenia.gestiondevises

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)

    private fun openPro() {
        app.click("Paramètres")
        rule.onNodeWithTag("settingsTab_PRO").performClick()
    }

    /**
     * performScrollToNode brings an off-screen entry of the lazy list into composition so it can
     * be found and clicked.
     */
    private fun show(label: String) = rule.onNodeWithTag("proList").performScrollToNode(hasText(label))
    private fun tap(label: String) = show(label).also { app.click(label) }
    private fun fill(tag: String, value: String) {
        rule.onNodeWithTag("proList").performScrollToNode(hasTestTag(tag))
        app.type(tag, value)
    }

    @Test
    fun adminAddsAndDisablesAgency() {
        app.start().logIn()
        openPro()
        fill("agencyName", "Agence Nord")
        tap("Ajouter l’agence")
        // Scrolling back to index 0 shows the agency entries, where the main agency and the new
        // one both read Agence active.
        rule.onNodeWithTag("proList").performScrollToIndex(0)
        rule.onNodeWithText("Agence Nord").assertExists()
        rule.onAllNodesWithText("Agence active").assertCountEquals(2)
        tap("Désactiver")
        show("Agence désactivée")
        // loadAgencies is given default AppSettings here; the stored entry for Agence Nord must
        // have enabled false.
        assertFalse(app.store.loadAgencies(AppSettings()).single { it.name == "Agence Nord" }.enabled)
    }

    @Test
    fun activeAgencyChoosesTheSessionsAndFallsBackWhenDisabled() {
        app.store.saveSettings(AppSettings(officeName = "Bureau", language = "fr"))
        app.store.saveAgencies(listOf(Agency("AGENCE_PRINCIPALE", "Bureau"), Agency("NORD", "Agence Nord")))
        // The only session belongs to agency NORD with number 7, so it shows only while Agence
        // Nord is the active agency.
        app.store.saveSessions(listOf(CashSession(date = LocalDate.now().toString(), opening = 0.0, cashNumber = 7, agencyId = "NORD")))
        app.start().logIn()
        assertTrue(app.shows("La caisse n’est pas ouverte."))
        app.click("Agence Nord")
        assertTrue(app.shows("Caisse N° 0007", substring = true))
        openPro()
        // Once Agence Nord is disabled, the home screen is back on the main agency, which has no
        // session.
        tap("Désactiver")
        app.click("Accueil")
        assertTrue(app.shows("La caisse n’est pas ouverte."))
    }

    /** The page that the app's PDF preview was just started with. */
    private fun startedPdfPage(): IntArray {
        // startedPdf().second is loaded with PDFBox and page 0 rendered; getRGB returns its pixels
        // row by row as packed ints for an exact comparison.
        val image = Loader.loadPDF(startedPdf().second).use { PDFRenderer(it).renderImage(0) }
        return image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    }

    @Test
    fun activeAgencyKeepsItsOwnInformationsAndReportHeader() {
        // The main office is Bureau in Bamako, while agency MOPTI carries its own name and
        // address.
        app.store.saveSettings(AppSettings(officeName = "Bureau", officeAddress = "Bamako", language = "fr"))
        val mopti = Agency("MOPTI", "Agence Mopti", "Mopti")
        app.store.saveAgencies(listOf(Agency("AGENCE_PRINCIPALE", "Bureau", "Bamako"), mopti))
        val session = CashSession(date = LocalDate.now().toString(), opening = 0.0, cashNumber = 3, agencyId = "MOPTI")
        app.store.saveSessions(listOf(session))
        app.start().logIn()
        app.click("Agence Mopti")
        app.click("Paramètres")
        rule.onNodeWithTag("settingsTab_INFORMATIONS").performClick()
        // With Mopti active, the Informations tab edits the agency. The new phone goes to the
        // MOPTI entry, while stored settings keep Bureau, Bamako and an empty phone.
        rule.onNodeWithTag("officeName").assertTextContains("Agence Mopti")
        app.type("officePhone", "70 12 34 56")
        rule.onNodeWithText("Enregistrer").performScrollTo().performClick()
        val settings = app.store.loadSettings()
        assertEquals(listOf("Bureau", "Bamako", ""), listOf(settings.officeName, settings.officeAddress, settings.officePhone))
        assertEquals(mopti.copy(phone = "70 12 34 56"), app.store.loadAgencies(settings).single { it.id == "MOPTI" })

        rule.onNodeWithTag("settingsTab_CAISSE").performClick()
        // The shared report must be pixel-identical to one built directly from settings overridden
        // with Mopti's name, address and phone, for the same session and no operations.
        app.click("Partager le rapport")
        val exported = startedPdfPage()
        val moptiSettings = settings.copy(officeName = "Agence Mopti", officeAddress = "Mopti", officePhone = "70 12 34 56")
        shareCashReportPdf(RuntimeEnvironment.getApplication(), moptiSettings, session, emptyList())
        assertTrue(exported.contentEquals(startedPdfPage()))
    }

    @Test
    fun addedUserLogsInWithoutAdminRightsUntilDisabled() {
        app.store.saveAgencies(listOf(Agency("AGENCE_PRINCIPALE", "Agence principale"), Agency("NORD", "Agence Nord")))
        app.start().logIn()
        openPro()
        // The user is created as Caissier with access to agency NORD only, which the row then
        // confirms.
        fill("userName", "Awa")
        fill("userLogin", "awa")
        fill("userPassword", "1111")
        tap("Caissier")
        rule.onNodeWithTag("proList").performScrollToNode(hasTestTag("userAgency_NORD"))
        rule.onNodeWithTag("userAgency_NORD").performClick()
        tap("Ajouter l’utilisateur")
        show("awa • Caissier")
        rule.onNodeWithText("Accès : Agence Nord").assertExists()

        // Logged in as the cashier, the Pro list still shows the user but no admin controls: no
        // disable buttons and no user form.
        app.restart()
        app.logIn("awa", "1111")
        openPro()
        show("awa • Caissier")
        rule.onNodeWithText("Désactiver l’utilisateur").assertDoesNotExist()
        rule.onNodeWithText("Désactiver").assertDoesNotExist()
        rule.onNodeWithTag("userName").assertDoesNotExist()

        // The admin disables the user, and after another restart the cashier's login is refused.
        app.restart()
        app.logIn()
        openPro()
        tap("Désactiver l’utilisateur")
        app.restart()
        app.logIn("awa", "1111")
        rule.onNodeWithText("Identifiant ou mot de passe incorrect.").assertExists()
    }

    @Test
    fun complianceReviewIsListedWithItsOperation() {
        // The review names operation o1, so its list line joins that operation's type and currency
        // with the review status.
        app.store.saveOperations(listOf(ExchangeOperation(id = "o1", date = "2025-03-12", type = OperationType.VENTE, currency = "USD", amount = 100.0, rate = 600.0)))
        app.store.saveComplianceReviews(listOf(ComplianceReview(
            operationId = "o1", agencyId = "AGENCE_PRINCIPALE", clientReference = "Moussa Traoré", documentType = "Passeport",
            documentReference = "P123", status = ComplianceStatus.A_VERIFIER, pepCheck = true, sanctionsCheck = true
        )))
        app.start().logIn()
        openPro()
        show("Vente USD • À vérifier")
        rule.onNodeWithText("Client : Moussa Traoré | Document : Passeport").assertExists()
    }
}
