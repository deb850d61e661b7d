// Stand-in for androidx.compose.ui.platform.LocalContext (Android-only part of androidx.compose.ui).
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** Stand-in for the Android-only LocalContext; provided by the setContent stand-in. */
val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
