/*
 * Orders cash contributions newest first by comparing createdAt with arguments swapped.
 */
package com.pelmenia.gestiondevises

class ContributionsNewestFirst : Comparator<CashContribution> {
    override fun compare(first: CashContribution, second: CashContribution): Int = second.createdAt.compareTo(first.createdAt)
}
