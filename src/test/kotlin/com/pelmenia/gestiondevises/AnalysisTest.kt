/*
 * Seeds one day's session with USD and EUR opening positions plus three operations, opens the
 * Analyse screen, and checks the per-currency cards. It also checks the cards' two sort orders and
 * the summed profit of a two-card selection. Every figure is in XOF, and card order is read from
 * the top edge of each label's bounds in the root layout.
 */
package com.pelmenia.gestiondevises

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)

    /** USD 100 @ 600 and EUR 10 @ 650 opening; buy 100 USD @ 610, sell 150 USD @ 620, sell 10 EUR @ 660. */
    private fun seed() {
        val store = app.store
        store.saveSettings(store.loadSettings().copy(officeName = "Bureau", referenceCurrency = "XOF"))
        // The opening of 66 500 equals 100 × 600 + 10 × 650, the XOF value of the two opening
        // positions.
        val session = CashSession(
            date = LocalDate.now().toString(), opening = 66_500.0, cashNumber = 1,
            openingPositions = listOf(CashPosition("USD", 100.0, 600.0), CashPosition("EUR", 10.0, 650.0))
        )
        store.saveSessions(listOf(session))
        store.saveOperations(listOf(
            ExchangeOperation(date = session.date, type = OperationType.ACHAT, currency = "USD", amount = 100.0, rate = 610.0, sessionId = session.id),
            ExchangeOperation(date = session.date, type = OperationType.VENTE, currency = "USD", amount = 150.0, rate = 620.0, sessionId = session.id),
            ExchangeOperation(date = session.date, type = OperationType.VENTE, currency = "EUR", amount = 10.0, rate = 660.0, sessionId = session.id),
        ))
    }

    /**
     * A smaller top means the node sits higher on screen, so comparing two tops checks the card
     * order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun cardsShowEachCurrencysFiguresAndFollowTheSort() {
        seed()
        app.start().logIn().click("Analyse")
        // For the USD card, 100 bought at 610 gives 61 000 and 150 sold at 620 gives 93 000. The
        // profit of 2 250 equals 150 × (620 − 605), where 605 averages 100 @ 600 and 100 @ 610,
        // and the position is 100 + 100 − 150 = 50.
        assertTrue(app.shows("Achats : " + money(61_000.0, "XOF")))
        assertTrue(app.shows("Ventes : " + money(93_000.0, "XOF")))
        assertTrue(app.shows("Bénéfice : " + money(2_250.0, "XOF")))
        assertTrue(app.shows("Position : 50,00 USD"))
        app.click("Devise A à Z")
        assertTrue(top("🇪🇺 EUR") < top("🇺🇸 USD"))
        app.click("Bénéfice décroissant")
        assertTrue(top("🇺🇸 USD") < top("🇪🇺 EUR"))
    }

    @Test
    fun selectingCardsSumsTheirProfits() {
        seed()
        app.start().logIn().click("Analyse")
        // The long press starts the selection, and a plain click then adds the EUR card to it.
        rule.onNodeWithText("🇺🇸 USD").performTouchInput { longClick() }
        rule.onNodeWithText("🇪🇺 EUR").performClick()
        assertTrue(app.shows("2 sélectionnée(s)"))
        // 2 350 is the USD card's 2 250 plus EUR's 10 × (660 − 650) = 100.
        assertTrue(app.shows("Bénéfice total : " + money(2_350.0, "XOF")))
        app.click("Effacer la sélection")
        assertEquals(false, app.shows("2 sélectionnée(s)"))
    }
}
