package com.pelmenia.gestiondevises

// Default content type: every item shares the same (null) type.
object AnalysisItemsNullType : (CashCurrencyAnalysis) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: CashCurrencyAnalysis): Nothing? = null
}
