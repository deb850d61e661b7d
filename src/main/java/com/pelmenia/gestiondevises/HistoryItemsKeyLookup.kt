/*
 * Maps an index to the key of the item at that index.
 */
package com.pelmenia.gestiondevises

class HistoryItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
