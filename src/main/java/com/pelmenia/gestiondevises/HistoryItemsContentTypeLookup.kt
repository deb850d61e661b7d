/*
 * Maps an index to the contentType of items at that index.
 */
package com.pelmenia.gestiondevises

class HistoryItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
