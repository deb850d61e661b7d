/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.pelmenia.gestiondevises

class AnalysisItemKey(
    private val key: (CashCurrencyAnalysis) -> Any,
    private val items: List<CashCurrencyAnalysis>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
