/*
 * Drives MainActivity under Robolectric by hosting the activity's composable content inside the
 * compose test rule, and wraps the finders and actions the tests share. start() must run first
 * because the rule accepts a single setContent call. restart() then swaps in a new activity's
 * content and bumps generation, and key(generation) discards the old composition so the new screen
 * starts from its own state.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Runs MainActivity under Robolectric and hosts its content in the compose test rule; restart() starts a new one. */
class AppDriver(val rule: ComposeContentTestRule) {
    private var generation by mutableStateOf(0)
    private var content: @Composable () -> Unit by mutableStateOf({})
    lateinit var activity: MainActivity

    /**
     * A new AppStore over the Robolectric application is built on each access rather than kept.
     */
    val store: AppStore get() = AppStore(RuntimeEnvironment.getApplication())

    fun start(): AppDriver {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        content = activity.takeComposeContent()
        rule.setContent { key(generation) { content() } }
        return this
    }

    fun restart() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        content = activity.takeComposeContent()
        generation++
        rule.waitForIdle()
    }

    /**
     * Clearing first makes the field hold exactly value instead of appending to earlier text.
     */
    fun type(tag: String, value: String) {
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(value)
    }

    fun click(label: String) = rule.onNodeWithText(label).performClick()

    /**
     * Returns a Boolean instead of asserting, so tests can check absence too; substring lets part
     * of a node's text match.
     */
    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun logIn(login: String = "admin", password: String = "1234"): AppDriver {
        type("login", login)
        type("password", password)
        click("Se connecter")
        return this
    }
}
