/*
 * Key function returning null for every item it receives.
 */
package com.pelmenia.gestiondevises

object HistoryItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
