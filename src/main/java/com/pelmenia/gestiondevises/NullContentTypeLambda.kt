/*
 * One-argument lambda that ignores its item and always returns null, shared via INSTANCE.
 */
package com.pelmenia.gestiondevises

import kotlin.jvm.internal.Lambda

class NullContentTypeLambda : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = NullContentTypeLambda()
    }
}
