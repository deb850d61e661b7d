/*
 * Bundles one session with its operations, cash positions and string-tagged CurrencySummary pairs.
 */
package com.pelmenia.gestiondevises

internal data class CashPdfSituation(
    val session: CashSession,
    val operations: List<ExchangeOperation>,
    val positions: List<CashPosition>,
    val analyses: List<Pair<String, CurrencySummary>>
)
