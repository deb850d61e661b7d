/*
 * Exercises the home dashboard through the UI: opening a cash session, the guards before an
 * operation, closing, purchases and sales, KYC on a sale, fund movements and the online rate
 * lookup. Each test seeds settings and sessions through AppStore, starts and logs in, then acts
 * only on labels and test tags. It checks both the screen text and what the store saved. Text
 * checks go through a matcher that turns money()'s no-break spaces into plain spaces, so expected
 * strings are written with ordinary spaces.
 */
package com.pelmenia.gestiondevises

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelmenia.gestiondevises.stubs.RatesServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)

    /**
     * Seeds French settings with XOF as reference and the given sessions before starting; an empty
     * officeName is how the office-name guard is reached.
     */
    private fun start(officeName: String = "Bureau", sessions: List<CashSession> = emptyList()) {
        app.store.saveSettings(app.store.loadSettings().copy(officeName = officeName, referenceCurrency = "XOF", language = "fr"))
        app.store.saveSessions(sessions)
        app.start().logIn()
    }

    /** Any node whose text holds [part], with the no-break spaces of money() read as spaces. */
    private fun shows(part: String) = SemanticsMatcher("shows $part") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .any { it.text.replace('\u202F', ' ').replace('\u00A0', ' ').contains(part) }
    }

    private fun see(part: String) = rule.onNode(shows(part)).assertExists()

    /**
     * Polls for up to 10 seconds, for text that appears only after background work such as the
     * rate request.
     */
    private fun waitFor(part: String) = rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodes(shows(part)).fetchSemanticsNodes().isNotEmpty() }

    /** A field of AddOperationDialog or of the KYC dialog, found by its label. */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).run {
        // hasSetTextAction limits the match to editable nodes, so a field is found by its label
        // even if that text appears elsewhere; its content is replaced, not appended to.
        performTextClearance()
        performTextInput(value)
    }

    /**
     * Each row is "currency amount rate" split on single spaces. With no open session the Achat
     * button opens the opening dialog, and each row after the first needs "Ajouter une devise"
     * before its indexed fields exist.
     */
    private fun open(vararg rows: String) {
        app.click("Achat")
        rows.forEachIndexed { i, row ->
            val (currency, amount, rate) = row.split(' ')
            if (i > 0) app.click("Ajouter une devise")
            app.type("openCurrency$i", currency)
            app.type("openAmount$i", amount)
            app.type("openRate$i", rate)
        }
        app.click("Enregistrer")
    }

    @Test
    fun openingTakesRowsAndShowsTheSession() {
        start()
        app.click("Achat")
        // "abc" is not a valid amount, so the error shows and Enregistrer stays disabled.
        app.type("openAmount0", "abc")
        app.type("openRate0", "600")
        see("Montant invalide")
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        app.click("Annuler")
        open("USD 100 600", "EUR 50 655.957")
        see("Caisse N° 0001 • ")
        // 92 797,85 = 100 × 600 + 50 × 655.957 = 60 000 + 32 797.85.
        see("Ouverture : 92 797,85 XOF")
        see("USD  100,00")
        see("EUR  50,00")
        val session = app.store.loadSessions().single()
        assertEquals(listOf(CashPosition("USD", 100.0, 600.0), CashPosition("EUR", 50.0, 655.957)), session.openingPositions)
        assertEquals(LocalDate.now().toString(), session.date)
    }

    @Test
    fun guardsAskForTheOfficeThenForTheOverdueClosing() {
        start(officeName = "")
        app.click("Achat")
        see("Renseignez d’abord le nom du bureau")
        app.click("Fermer")
        val yesterday = LocalDate.now().minusDays(1)
        app.store.saveSettings(app.store.loadSettings().copy(officeName = "Bureau"))
        // A session from yesterday with no closing makes the next operation ask for that closing
        // first.
        app.store.saveSessions(listOf(CashSession(date = yesterday.toString(), opening = 0.0, cashNumber = 1)))
        // restart rebuilds the activity so it starts from the new settings and session, back on
        // the login screen.
        app.restart()
        app.logIn()
        app.click("Achat")
        see("Clôturez d’abord la caisse du ${displayDate(yesterday.toString())}.")
        app.click("Clôturer")
        see("Clôture de la caisse N° 0001")
    }

    @Test
    fun closingStoresPositionsAndTheNextOpeningGetsNumberTwo() {
        start()
        open("USD 100 600")
        app.click("Clôturer la caisse")
        // Only the amount is typed; the rate of 600 stays from the opening, so the stored closing
        // is 95 × 600 = 57 000.
        app.type("closeAmount0", "95")
        app.click("Enregistrer")
        val closed = app.store.loadSessions().single()
        assertEquals(listOf(CashPosition("USD", 95.0, 600.0)), closed.closingPositions)
        assertEquals(57_000.0, closed.closing!!, 0.001)
        assertNotNull(closed.closedAt)
        see("La caisse n’est pas ouverte.")
        open("USD 95 600")
        see("Caisse N° 0002")
    }

    @Test
    fun purchaseAndSaleMoveThePosition() {
        start()
        open("USD 100 600")
        app.click("Achat")
        field("Montant", "50")
        field("Taux d’achat (XOF)", "610")
        app.click("Enregistrer")
        see("USD  150,00")
        assertEquals(app.store.loadSessions().single().id, app.store.loadOperations().single().sessionId)
        app.click("Vente")
        field("Montant", "200")
        field("Taux de vente (XOF)", "620")
        // 200 exceeds the 150 held after the purchase, so the sale is blocked until the amount
        // drops to 120, leaving 30.
        see("La vente dépasse la position disponible.")
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        field("Montant", "120")
        app.click("Enregistrer")
        see("USD  30,00")
    }

    @Test
    fun saleWithKycStoresAReviewToCheck() {
        start()
        open("USD 100 600")
        app.click("Vente")
        field("Montant", "10")
        field("Taux de vente (XOF)", "620")
        app.click("Ajouter KYC/AML")
        field("Client ou référence *", "Awa Traoré")
        field("Type de document *", "Passeport")
        field("N° du document *", "P-123")
        // Ticking the first toggle of the KYC dialog is what the stored review later shows as
        // pepCheck = true.
        rule.onAllNodes(isToggleable())[0].performClick()
        app.click("Ajouter")
        app.click("Enregistrer")
        val review = app.store.loadComplianceReviews().single()
        assertEquals(app.store.loadOperations().single().id, review.operationId)
        assertEquals(ComplianceStatus.A_VERIFIER, review.status)
        assertEquals(listOf("Awa Traoré", "Passeport", "P-123", "true"), listOf(review.clientReference, review.documentType, review.documentReference, "${review.pepCheck}"))
    }

    @Test
    fun contributionAndWithdrawalChangeThePositions() {
        start()
        open("USD 100 600")
        app.click("Apport")
        // A contribution with only an amount is stored with an empty currency and rate 1.0, and
        // appears as an XOF position.
        app.type("movementAmount", "10000")
        app.click("Enregistrer")
        app.click("Retrait")
        app.type("movementAmount", "20")
        app.type("movementCurrency", "USD")
        app.type("movementRate", "600")
        app.type("movementNote", "Banque")
        // The withdrawal of 20 USD brings the USD position from 100 to 80.
        app.click("Enregistrer")
        val session = app.store.loadSessions().single()
        assertEquals(listOf(10_000.0, "", 1.0), session.fundContributions.single().let { listOf(it.amount, it.currency, it.rate) })
        assertEquals(listOf(20.0, "USD", 600.0, "Banque"), session.fundWithdrawals.single().let { listOf(it.amount, it.currency, it.rate, it.note) })
        see("XOF  10 000,00")
        see("USD  80,00")
    }

    @Test
    fun onlineRateComesFromTheRatesServiceAndFailsWhenItIsDown() {
        // The stub serves USD:XOF at 600.5, and the gav.rates.url system property points the app's
        // rate lookup at it.
        val server = RatesServer(0, listOf("USD:XOF=600.5"))
        System.setProperty("gav.rates.url", server.url)
        try {
            start()
            open("USD 100 600")
            app.click("Apport")
            app.type("movementCurrency", "USD")
            app.click("Taux en ligne")
            waitFor("1 USD = 600.5 XOF")
            rule.onNodeWithTag("movementRate").assert(hasText("600.5"))
            // With the server stopped the lookup fails, the message shows and the rate field keeps
            // the earlier 600.5.
            server.stop()
            app.click("Taux en ligne")
            waitFor("Taux indisponible")
            rule.onNodeWithTag("movementRate").assert(hasText("600.5"))
        } finally {
            // runCatching covers a server already stopped in the test body, and clearing the
            // property keeps later tests off the stub.
            runCatching { server.stop() }
            System.clearProperty("gav.rates.url")
        }
    }
}
