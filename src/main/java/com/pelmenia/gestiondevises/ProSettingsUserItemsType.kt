/*
 * Maps a list position to the content type that the given function computes for the element at
 * that position.
 */
package com.pelmenia.gestiondevises

import kotlin.jvm.internal.Lambda

class ProSettingsUserItemsType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
