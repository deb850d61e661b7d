/*
 * Orders cash withdrawals newest first by comparing createdAt with arguments swapped.
 */
package com.pelmenia.gestiondevises

class WithdrawalsNewestFirst : Comparator<CashWithdrawal> {
    override fun compare(first: CashWithdrawal, second: CashWithdrawal): Int = second.createdAt.compareTo(first.createdAt)
}
