/*
 * Wraps keyOf as a function object returning each analysis's string key.
 */
package com.pelmenia.gestiondevises

object AnalysisKeySelector : (CashCurrencyAnalysis) -> Any {
    override fun invoke(analysis: CashCurrencyAnalysis): String = keyOf(analysis)
}
