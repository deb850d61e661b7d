/*
 * Builds the analysis tab. For each cash session it derives one profit summary per currency, sorts
 * those rows by the chosen criterion and lists them. It also keeps a running total for the rows
 * the user has selected. analysisSortLabel gives the sort chips their text, cashCurrencyAnalyses
 * does the grouping and ordering, and AnalysisScreen holds the sort and the selected keys as
 * remembered state. Selection is a set of string keys rather than list positions, so a re-sort
 * does not change which rows count as selected. MosaicCard draws one currency of one session and
 * reports long presses and taps through its two callbacks.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each sort takes its French wording from the enum's label and an English wording written here,
 * and text() picks one of them from the settings.
 */
fun analysisSortLabel(sort: AnalysisSort, settings: AppSettings): String = when (sort) {
    AnalysisSort.RECENTE -> text(settings, sort.label, "Most recent cash session")
    AnalysisSort.DEVISE -> text(settings, sort.label, "Currency A to Z")
    AnalysisSort.BENEFICE -> text(settings, sort.label, "Profit, highest first")
    AnalysisSort.ACHATS -> text(settings, sort.label, "Purchases, highest first")
    AnalysisSort.VENTES -> text(settings, sort.label, "Sales, highest first")
}

/** One analysis per session and currency (opening positions' and operations' currencies), in the chosen order. */
internal fun cashCurrencyAnalyses(sessions: List<CashSession>, ops: List<ExchangeOperation>, sort: AnalysisSort): List<CashCurrencyAnalysis> {
    // distinct() makes a currency that appears both in the opening positions and in the operations
    // produce one row. A session with no opening position and no operation yields no row. Example:
    // opening in EUR and USD, with operations in USD and GBP, gives three rows in first-seen
    // order: EUR, USD, GBP.
    val analyses = sessions.flatMap { session ->
        val sessionOps = operationsForSession(session, ops)
        (session.openingPositions.map { it.currency } + sessionOps.map { it.currency }).distinct().map { currency ->
            CashCurrencyAnalysis(session, currency, currencySummary(currency, sessionOps, session.openingPositions))
        }
    }
    // Kotlin's sorts are stable, so ties keep the session-then-currency order built above. RECENTE
    // compares session.date as stored, newest first, and among equal dates it puts the higher cash
    // number first.
    return when (sort) {
        AnalysisSort.RECENTE -> analyses.sortedWith(compareByDescending<CashCurrencyAnalysis> { it.session.date }.thenByDescending { it.session.cashNumber })
        AnalysisSort.DEVISE -> analyses.sortedBy { it.currency }
        AnalysisSort.BENEFICE -> analyses.sortedByDescending { it.summary.profit }
        AnalysisSort.ACHATS -> analyses.sortedByDescending { it.summary.purchaseValue }
        AnalysisSort.VENTES -> analyses.sortedByDescending { it.summary.saleValue }
    }
}

@Composable
internal fun AnalysisScreen(settings: AppSettings, agencySessions: List<CashSession>, ops: List<ExchangeOperation>) {
    // Both states are remembered only while this screen is composed, so switching tabs and coming
    // back resets the sort to RECENTE and clears the selection.
    val sort = remember { mutableStateOf(AnalysisSort.RECENTE) }
    val selectedKeys = remember { mutableStateOf(setOf<String>()) }
    // Recomputed on every recomposition from the current sessions, operations and sort, with
    // nothing cached between calls.
    val items = cashCurrencyAnalyses(agencySessions, ops, sort.value)
    val content = AnalysisItemContent(items, settings, selectedKeys)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text(settings, "Analyse", "Analysis"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = appearanceTextColor(Navy))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per enum entry, in declaration order. Tapping one only changes sort, and
            // the recomposition that follows re-sorts items.
            AnalysisSort.entries.forEach { entry ->
                FilterChip(selected = sort.value == entry, onClick = { sort.value = entry }, label = { Text(analysisSortLabel(entry, settings)) })
            }
        }
        // Only keys that match a currently listed row are counted, so a key whose row is no longer
        // listed adds nothing to the totals.
        val selected = items.filter { keyOf(it) in selectedKeys.value }
        if (selected.isNotEmpty()) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(text(settings, "${selected.size} sélectionnée(s)", "${selected.size} selected"), fontWeight = FontWeight.Bold)
                    // All three totals add values that are already in the reference currency
                    // across the selected rows. Example: profits of 1 200 and -300 show a total
                    // profit of 900.
                    Text(text(settings, "Achats : ", "Purchases: ") + money(selected.sumOf { it.summary.purchaseValue }, settings.referenceCurrency))
                    Text(text(settings, "Ventes : ", "Sales: ") + money(selected.sumOf { it.summary.saleValue }, settings.referenceCurrency))
                    Text(text(settings, "Bénéfice total : ", "Total profit: ") + money(selected.sumOf { it.summary.profit }, settings.referenceCurrency), fontWeight = FontWeight.Bold)
                    // Emptying the set hides this whole card, because the card appears only while
                    // at least one listed row is selected.
                    TextButton(onClick = { selectedKeys.value = emptySet() }) { Text(text(settings, "Effacer la sélection", "Clear selection")) }
                }
            }
        }
        // The message is shown above the list, which is still composed with a count of zero.
        if (items.isEmpty()) Text(text(settings, "Aucune caisse à analyser.", "No cash session to analyse."))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count must stay equal to items.size, because the key, content type and content
            // lookups are all built over this same items list and receive a position i within it.
            items(
                count = items.size,
                key = AnalysisItemKey(AnalysisKeySelector, items),
                contentType = AnalysisItemContentType(AnalysisItemsNullType, items),
                itemContent = { i -> content(this, i) }
            )
        }
    }
}

/** One currency of one cash session; a long press starts selection and a tap toggles it while selection is active. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MosaicCard(
    currency: String,
    summary: CurrencySummary,
    settings: AppSettings,
    subtitle: String,
    selected: Boolean,
    selectionActive: Boolean,
    onLongPress: () -> Unit,
    onToggle: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
        ),
        modifier = Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongPress, onClick = { if (selectionActive) onToggle() })
    ) {
        // Purchases, sales and profit are reference-currency values, while the position is an
        // amount of the card's own currency.
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(currencyFlag(currency) + " " + currency, fontWeight = FontWeight.ExtraBold, color = appearanceTextColor(Navy))
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            Text(text(settings, "Achats : ", "Purchases: ") + money(summary.purchaseValue, settings.referenceCurrency))
            Text(text(settings, "Ventes : ", "Sales: ") + money(summary.saleValue, settings.referenceCurrency))
            Text(
                text(settings, "Bénéfice : ", "Profit: ") + money(summary.profit, settings.referenceCurrency),
                color = appearanceTextColor(if (summary.profit < 0) Red else Green), fontWeight = FontWeight.Bold
            )
            // The position goes through formatAmount rather than money, and the currency code is
            // appended after the number.
            Text(text(settings, "Position : ", "Position: ") + formatAmount(summary.position) + " " + currency)
        }
    }
}
