/*
 * Maps a list index to the key computed for items[index].
 */
package com.pelmenia.gestiondevises

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
