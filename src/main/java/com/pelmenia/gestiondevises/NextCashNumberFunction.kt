/*
 * Exposes the store's next cash number as a zero-argument Int function, delegating on each call.
 */
package com.pelmenia.gestiondevises

internal class NextCashNumberFunction(
    private val store: AppStore
) : () -> Int {
    override fun invoke(): Int = store.nextCashNumber()
}
