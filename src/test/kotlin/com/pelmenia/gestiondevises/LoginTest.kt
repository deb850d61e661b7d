/*
 * Tests the login screen, remembered credentials, the password reset, screen navigation by bottom
 * bar and swipe, the inactivity lock and the expired-trial licence gate. AppDriver's logIn
 * defaults to admin / 1234. restart() is used where a check depends on what the previous run
 * stored.
 */
package com.pelmenia.gestiondevises

import androidx.compose.ui.geometry.Offset
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)
    private val refused = "Identifiant ou mot de passe incorrect."

    @Test
    fun loginAcceptsTheAdminAndRefusesWrongOrEmptyPasswords() {
        app.start().logIn("admin", "wrong")
        assertTrue(app.shows(refused))
        // An empty password gets its own prompt instead of the refusal message.
        app.logIn("admin", "")
        assertTrue(app.shows("Saisissez l’identifiant et le mot de passe."))
        app.logIn("admin", "1234")
        // Paramètres in the bottom bar and no Se connecter button mark a successful login.
        assertTrue(app.shows("Paramètres"))
        assertFalse(app.shows("Se connecter"))
    }

    @Test
    fun rememberedLoginFillsTheFieldsAtTheNextStart() {
        app.start()
        app.type("login", "admin")
        app.type("password", "1234")
        rule.onNodeWithTag("remember").performClick()
        app.click("Se connecter")
        // After restart the fields come back filled, so Se connecter is pressed without typing
        // anything.
        app.restart()
        rule.onNodeWithTag("login").assertTextContains("admin")
        app.click("Se connecter")
        assertTrue(app.shows("Paramètres"))
    }

    @Test
    fun forgottenPasswordResetsTheAdminPassword() {
        app.start().click("Mot de passe oublié ?")
        app.type("resetLogin", "nobody")
        app.type("resetPassword", "5678")
        app.click("Réinitialiser")
        assertTrue(app.shows("Identifiant inconnu ou nouveau mot de passe vide."))
        app.type("resetLogin", "admin")
        app.click("Réinitialiser")
        assertTrue(app.shows("Mot de passe réinitialisé pour admin."))
        app.click("Fermer")
        // The old password 1234 is refused once the reset has stored 5678.
        app.logIn("admin", "1234")
        assertTrue(app.shows(refused))
        app.logIn("admin", "5678")
        assertTrue(app.shows("Paramètres"))
        assertEquals("5678", app.store.loadCredentials().password)
    }

    /** One drag past the touch slop: a single step through the screens. */
    private fun swipe(dx: Float) = rule.onNodeWithTag("screen").performTouchInput {
        down(center)
        moveBy(Offset(dx, 0f))
        up()
    }

    @Test
    fun bottomBarAndSwipesChangeTheScreen() {
        app.start().logIn()
        app.click("Historique")
        assertTrue(app.shows("Aucune opération."))
        // A drag to the left steps from Historique to Analyse, and a drag to the right steps back.
        swipe(-120f)
        assertTrue(app.shows("Aucune caisse à analyser."))
        swipe(120f)
        assertTrue(app.shows("Aucune opération."))
        app.click("Paramètres")
        listOf("Caisse", "Sécurité", "Informations", "Apparence", "Pro").forEach { assertTrue(it, app.shows(it)) }
    }

    @Test
    fun inactivityLocksTheAppBackToLoginAndAPressOnAControlPostponesIt() {
        app.start().logIn()
        assertFalse(app.shows("Se connecter"))
        val looper = shadowOf(Looper.getMainLooper())
        // Four idle minutes pass, then a press on Historique, then two more minutes. Six minutes
        // have passed since login but only two since the press, and the app stays open; a further
        // INACTIVITY_LOCK_MILLIS with no input locks it.
        looper.idleFor(Duration.ofMinutes(4))
        app.click("Historique")
        rule.waitForIdle()
        looper.idleFor(Duration.ofMinutes(2))
        assertFalse(app.shows("Se connecter"))
        looper.idleFor(Duration.ofMillis(INACTIVITY_LOCK_MILLIS))
        assertTrue(app.shows("Se connecter"))
    }

    @Test
    fun expiredTrialLeavesOnlyTheLicenceScreen() {
        app.store.loadLicenseStatus()
        // loadLicenseStatus runs before this write, so the backdated trial_started_at is the last
        // value put in the gestion_devises preferences before start. 15L × 24 × 3 600 000 ms is 15
        // days.
        RuntimeEnvironment.getApplication().getSharedPreferences("gestion_devises", Context.MODE_PRIVATE).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 15L * 24 * 3_600_000).commit()
        app.start()
        assertFalse(app.shows("Se connecter"))
        // Only the licence screen is shown: no login button, and Activer present.
        assertTrue(app.shows("Activer"))
    }
}
