/*
 * Builds the item content for a lazy list of report sections. For the section at the given index,
 * it collects every session's operations and totals the profit. It then passes both to
 * SettingsSectionCardContent inside a Card, recomputing them on each composition of the item.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Currencies are deduplicated per session, so one present both in opening positions and in
 * operations adds its profit once.
 */
internal fun SettingsSectionItem(
    items: List<CashReportSection>,
    ops: List<ExchangeOperation>,
    settings: AppSettings,
    context: Context,
    reportGroup: MutableState<CashReportGroup>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val section = items[index]
    val sectionOperations =
        section.sessions.flatMap { session -> operationsForSession(session, ops) }
    val totalProfit =
        section.sessions.sumOf { session ->
            val ops = operationsForSession(session, ops)
            (session.openingPositions.map { it.currency } + ops.map { it.currency })
                .distinct()
                .sumOf { currency ->
                    currencySummary(currency, ops, session.openingPositions).profit
                }
        }
    Card {
        SettingsSectionCardContent(
            section,
            settings,
            sectionOperations,
            totalProfit,
            context,
            ops,
            reportGroup
        )
    }
}
