/*
 * Seeds an open session and three dated purchases, then checks the Historique list. The checks
 * cover newest-first order with value and running position, and a single deletion that survives a
 * restart. They also cover deleting a selection and the ticket share that starts a PDF preview.
 */
package com.pelmenia.gestiondevises

import android.app.AlertDialog
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)

    /** An open session with USD 100 @ 600 and three operations on three days, the oldest first. */
    private fun seed(): List<ExchangeOperation> {
        val store = app.store
        store.saveSettings(store.loadSettings().copy(officeName = "Bureau Central", referenceCurrency = "XOF"))
        val session = CashSession(date = LocalDate.now().minusDays(2).toString(), opening = 60_000.0, cashNumber = 1,
            openingPositions = listOf(CashPosition("USD", 100.0, 600.0)))
        store.saveSessions(listOf(session))
        // Purchases of 10, 20 and 30 USD at 610 are dated two days ago, yesterday and today, so
        // list order can be checked by amount.
        val ops = listOf(10.0, 20.0, 30.0).mapIndexed { i, amount ->
            ExchangeOperation(date = LocalDate.now().minusDays(2L - i).toString(), type = OperationType.ACHAT, currency = "USD",
                amount = amount, rate = 610.0, sessionId = session.id)
        }
        store.saveOperations(ops)
        return ops
    }

    /**
     * Builds the text of an operation row for a whole USD amount at rate 610.
     */
    private fun amount(value: Int) = "Montant : $value,00 USD • Taux : 610"
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listShowsOperationsNewestFirstWithTheirPosition() {
        seed()
        app.start().logIn().click("Historique")
        assertTrue(top(amount(30)) < top(amount(20)))
        assertTrue(top(amount(20)) < top(amount(10)))
        // The newest row's value is 30 × 610 = 18 300, and its position is the 100 opened plus 10
        // + 20 + 30 bought = 160.
        assertTrue(app.shows("Valeur : " + money(18_300.0, "XOF")))
        assertTrue(app.shows("Position USD : 160,00", substring = true))
    }

    @Test
    fun deletedOperationStaysDeletedAfterARestart() {
        seed()
        app.start().logIn().click("Historique")
        // Index 0 is the delete button of the topmost row, the 30 USD purchase, because the list
        // shows the newest first.
        rule.onAllNodesWithContentDescription("Supprimer")[0].performClick()
        assertFalse(app.shows(amount(30)))
        app.restart()
        app.logIn().click("Historique")
        assertTrue(app.shows(amount(20)) && app.shows(amount(10)))
        assertEquals(2, app.store.loadOperations().size)
    }

    @Test
    fun selectedOperationsAreDeletedTogether() {
        seed()
        app.start().logIn().click("Historique")
        // The long press selects the first row and a click adds the other, so the delete button
        // counts 2.
        rule.onNodeWithText(amount(30)).performTouchInput { longClick() }
        rule.onNodeWithText(amount(10)).performClick()
        app.click("Supprimer la sélection (2)")
        assertFalse(app.shows(amount(30)) || app.shows(amount(10)))
        assertEquals(listOf(20.0), app.store.loadOperations().map { it.amount })
    }

    @Test
    fun ticketOpensThePdfPreviewForTheCustomer() {
        seed()
        app.start().logIn().click("Historique")
        rule.onAllNodesWithContentDescription("Envoyer le ticket")[0].performClick()
        // The compose rule and then the main looper are idled so the dialog opened by the click is
        // shown before ShadowAlertDialog fetches it; item 1 of its list is chosen.
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        val intent = startedPdf().first
        // The preview text reads 30 × 610 = 18 300, with money()'s narrow no-break spaces turned
        // into spaces.
        assertEquals("com.whatsapp", intent.getStringExtra("pdf_target_package"))
        assertEquals("Achat 30 USD à 610 = 18 300,00 XOF", intent.getStringExtra("pdf_preview_text")!!.replace('\u202F', ' '))
    }
}
