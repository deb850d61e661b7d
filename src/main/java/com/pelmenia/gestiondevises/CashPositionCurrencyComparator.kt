package com.pelmenia.gestiondevises

import kotlin.comparisons.compareValues

class CashPositionCurrencyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Throws ClassCastException if either argument is not a CashPosition; the type parameter T
        // is never used.
        return compareValues((a as CashPosition).currency, (b as CashPosition).currency)
    }
}
