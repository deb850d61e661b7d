/*
 * Orders cash positions by currency only; positions sharing a currency compare as equal.
 */
package com.pelmenia.gestiondevises

import kotlin.comparisons.compareValues

class CashPositionCurrencyComparator : Comparator<CashPosition> {
    override fun compare(a: CashPosition, b: CashPosition): Int {
        return compareValues(a.currency, b.currency)
    }
}
