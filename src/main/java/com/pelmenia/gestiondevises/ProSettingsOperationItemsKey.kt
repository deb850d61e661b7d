/*
 * Maps a list position to the key that the given function computes for the element at that
 * position.
 */
package com.pelmenia.gestiondevises

import kotlin.jvm.internal.Lambda

class ProSettingsOperationItemsKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
