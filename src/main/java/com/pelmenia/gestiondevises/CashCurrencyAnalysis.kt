/*
 * Bundles a session, one currency code and the CurrencySummary that goes with them.
 */
package com.pelmenia.gestiondevises

data class CashCurrencyAnalysis(
    val session: CashSession,
    val currency: String,
    val summary: CurrencySummary
)
