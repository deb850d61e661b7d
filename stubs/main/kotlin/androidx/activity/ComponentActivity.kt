// Stand-in for androidx.activity.ComponentActivity (androidx.activity:activity, not served here).
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene

/**
 * Stand-in for androidx.activity.ComponentActivity (not downloadable here). setContent keeps the
 * content and composes it off-screen into [composeScene]; a test can render that scene, or take
 * the content over with [takeComposeContent] and host it in a desktop compose test rule.
 */
open class ComponentActivity : Activity() {
    /** What setContent installed, already wrapped with LocalContext = this activity. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    /** Off-screen composition of [composeContent]; null after takeComposeContent or onDestroy. */
    var composeScene: ImageComposeScene? = null
        internal set

    /** Disposes the off-screen composition and hands the content to the caller (a test's host). */
    fun takeComposeContent(): @Composable () -> Unit {
        val content = checkNotNull(composeContent) { "setContent was not called" }
        composeScene?.close()
        composeScene = null
        return content
    }

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
