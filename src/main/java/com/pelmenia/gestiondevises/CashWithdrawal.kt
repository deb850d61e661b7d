/*
 * Records a withdrawal of funds, stamped by default with a random UUID id and its creation time.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

data class CashWithdrawal(
    val id: String = UUID.randomUUID().toString(),
    val amount: Double,
    val currency: String = "",
    val rate: Double = 1.0,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
