/*
 * Returns null for any item, so every item gets the same null content type.
 */
package com.pelmenia.gestiondevises

import kotlin.jvm.internal.Lambda

object ProSettingsUserItemsNullType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
