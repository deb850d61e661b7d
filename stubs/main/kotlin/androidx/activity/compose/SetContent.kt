// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose, not served here).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density

/** Stand-in for androidx.activity.compose.setContent: composes into an ImageComposeScene. */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit
) {
    val activity = this
    val wrapped: @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides activity) { content() }
    }
    composeContent = wrapped
    composeScene?.close()
    val metrics = resources.displayMetrics
    // Composes off-screen and ignores parent; androidx setContent instead attaches a ComposeView
    // to the window, using parent.
    composeScene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density),
        content = wrapped
    )
}
