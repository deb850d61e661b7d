// Stand-in for androidx.core.content.edit (androidx.core:core-ktx, not served here).
package androidx.core.content

import android.annotation.SuppressLint
import android.content.SharedPreferences

/** Stand-in for androidx.core:core-ktx's SharedPreferences.edit. */
@SuppressLint("ApplySharedPref")
inline fun SharedPreferences.edit(
    commit: Boolean = false,
    action: SharedPreferences.Editor.() -> Unit
) {
    val editor = edit()
    action(editor)
    if (commit) editor.commit() else editor.apply()
}
