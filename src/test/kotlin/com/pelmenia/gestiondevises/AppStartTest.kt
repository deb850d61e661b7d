/*
 * Starts MainActivity the way the platform would, renders its compose scene to a PNG under
 * target/, then hosts the same content in the test rule to check the login button and password
 * field.
 */
package com.pelmenia.gestiondevises

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Starts MainActivity as Android would and writes its first screen to target/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun mainActivityOpensOnTheLoginScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val png = activity.composeScene!!.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        // writeBytes needs the target directory to exist relative to the working directory.
        File("target/first-screen.png").writeBytes(png)
        // A PNG above 1 000 bytes is taken as a sign that something was drawn.
        assertTrue(png.size > 1_000)
        rule.setContent(activity.takeComposeContent())
        rule.onNodeWithText("Se connecter").assertExists()
        rule.onNodeWithTag("password").assertExists()
    }
}
