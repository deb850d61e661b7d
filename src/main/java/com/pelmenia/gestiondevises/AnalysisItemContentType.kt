/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.pelmenia.gestiondevises

class AnalysisItemContentType(
    private val contentType: (CashCurrencyAnalysis) -> Any?,
    private val items: List<CashCurrencyAnalysis>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
