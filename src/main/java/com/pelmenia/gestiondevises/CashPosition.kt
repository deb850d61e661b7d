/*
 * Holds an amount of one currency with its rate as plain doubles.
 */
package com.pelmenia.gestiondevises

data class CashPosition(
    val currency: String,
    val amount: Double,
    val rate: Double
)
