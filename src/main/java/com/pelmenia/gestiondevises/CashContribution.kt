/*
 * Holds one cash contribution; id defaults to a random UUID, createdAt to current epoch
 * milliseconds.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

data class CashContribution(
    val id: String = UUID.randomUUID().toString(),
    val amount: Double,
    val currency: String = "",
    val rate: Double = 1.0,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
