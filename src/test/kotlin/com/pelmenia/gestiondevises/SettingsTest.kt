/*
 * Drives the settings screen through AppDriver and checks each change on screen and in AppStore:
 * credentials, office phone, appearance, backup, licence and cash report grouping. UI tests start
 * the app and log in before openTab, which clicks Paramètres. Data a test needs is saved through
 * app.store before start.
 */
package com.pelmenia.gestiondevises

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = AppDriver(rule)

    private fun openTab(tab: SettingsTab) {
        app.click("Paramètres")
        // Tabs are found by a tag built from the enum name, such as settingsTab_SECURITE, so the
        // screen must use the same names.
        rule.onNodeWithTag("settingsTab_" + tab.name).performClick()
    }

    private fun tap(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * performScrollTo fails when no node matches, so shown doubles as an assertion that the label
     * exists.
     */
    private fun shown(label: String) = rule.onNodeWithText(label).performScrollTo()

    @Test
    fun credentialsChangeTakesEffectAfterRestart() {
        app.start().logIn()
        openTab(SettingsTab.SECURITE)
        // Clearing only the password is enough for the save to be refused.
        rule.onNodeWithTag("newPassword").performTextClearance()
        tap("Enregistrer")
        shown("L’identifiant et le mot de passe ne peuvent pas être vides.")
        app.type("newLogin", "boss")
        app.type("newPassword", "9999")
        tap("Enregistrer")
        shown("Identifiants enregistrés.")
        // After restart, admin/1234 must fail and boss/9999 succeed, so the new pair was
        // persisted.
        app.restart()
        app.logIn("admin", "1234")
        rule.onNodeWithText("Identifiant ou mot de passe incorrect.").assertExists()
        app.logIn("boss", "9999")
        rule.onNodeWithText("Paramètres").assertExists()
    }

    @Test
    fun officePhoneIsValidatedBeforeSaving() {
        app.start().logIn()
        openTab(SettingsTab.INFORMATIONS)
        app.type("officeName", "Bureau Test")
        app.type("officePhone", "12")
        // No country is chosen, so the expected inline message is the ML one, shown before any
        // save.
        shown(phoneValidationMessage("ML", "12"))
        tap("Enregistrer")
        shown("Numéro de téléphone invalide : corrigez-le avant d’enregistrer.")
        assertEquals("", app.store.loadSettings().officePhone)
        app.type("officePhone", "70 12 34 56")
        tap("Enregistrer")
        shown("Informations enregistrées.")
        assertEquals("Bureau Test", app.store.loadSettings().officeName)
        // The stored ML number gets Mali's +223 prefix: 70 12 34 56 becomes +223 70 12 34 56.
        assertEquals("+223 70 12 34 56", completeOfficePhone(app.store.loadSettings()))
        // Only a copy is changed, not saved; AG numbers use +1, so 268 464 1234 completes to +1
        // 268 464 1234.
        val antigua = app.store.loadSettings().copy(officePhone = "268 464 1234", officePhoneCountry = "AG")
        assertEquals("", phoneValidationMessage("AG", antigua.officePhone))
        assertEquals("+1 268 464 1234", completeOfficePhone(antigua))
    }

    @Test
    fun languageAndPaletteSwitch() {
        app.start().logIn()
        openTab(SettingsTab.APPARENCE)
        tap("English")
        rule.onNodeWithText("Home").assertExists()
        tap("Green")
        // The Green button stores the lowercase key green.
        assertEquals("green", app.store.loadSettings().colorPalette)
        tap("Français")
        rule.onNodeWithText("Accueil").assertExists()
        assertEquals("fr", app.store.loadSettings().language)
    }

    @Test
    fun backupRoundTrip() {
        val store = app.store
        store.saveSessions(listOf(CashSession(id = "s1", date = "2025-03-12", opening = 1000.0, cashNumber = 1)))
        store.saveOperations(listOf(ExchangeOperation(id = "o1", date = "2025-03-12", type = OperationType.ACHAT, currency = "USD", amount = 50.0, rate = 610.0, sessionId = "s1")))
        app.start().logIn()
        openTab(SettingsTab.APPARENCE)
        tap("Exporter les données")
        // Export starts a chooser; its wrapped EXTRA_INTENT carries the backup's URI in
        // EXTRA_STREAM.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val file = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val backup = app.activity.contentResolver.openInputStream(file)!!.use { it.readBytes().decodeToString() }
        // Emptying both lists means the ids checked below can only come back through the restore.
        store.saveOperations(emptyList())
        store.saveSessions(emptyList())
        app.type("restoreData", backup)
        tap("Restaurer")
        shown("Sauvegarde restaurée.")
        assertEquals(listOf("o1"), store.loadOperations().map { it.id })
        assertEquals(listOf("s1"), store.loadSessions().map { it.id })
        // Text that is not a backup is refused and leaves the restored data as it was.
        app.type("restoreData", "hello")
        tap("Restaurer")
        shown("Les données de sauvegarde sont invalides.")
        assertEquals(1, store.loadOperations().size)
    }

    @Test
    fun licenceActivationIsRefusedAndTrialEndShown() {
        app.start().logIn()
        openTab(SettingsTab.INFORMATIONS)
        // Formatted in the system zone as dd/MM/yyyy to match the screen's trial-end text.
        val end = Instant.ofEpochMilli(app.store.loadLicenseStatus().trialEndsAt).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        shown("Essai jusqu’au $end")
        rule.onNodeWithTag("licenseCode").performScrollTo()
        // verifyLicenseCode returns null for every code here, so activation is always refused.
        app.type("licenseCode", "GAV-1234-ABCD")
        tap("Activer")
        shown("Code invalide, expiré ou destiné à un autre appareil.")
    }

    @Test
    fun cashReportsGroupAndSort() {
        val fr = AppSettings(language = "fr")
        val sessions = listOf(
            CashSession(id = "s1", date = "2025-03-10", opening = 1000.0, closing = 1000.0, closedAt = 1L, cashNumber = 2),
            CashSession(id = "s2", date = "2025-03-12", opening = 500.0, closing = 500.0, closedAt = 2L, cashNumber = 1),
        )
        // JOUR keys by date, and RECENTE puts 12 March before 10 March.
        assertEquals(listOf("2025-03-12", "2025-03-10"), cashReportSections(sessions, CashReportGroup.JOUR, CashReportSort.RECENTE, fr).map { it.key })
        // 10 and 12 March 2025 both fall in ISO week 11, so SEMAINE yields a single key.
        assertEquals(listOf("2025-W11"), cashReportSections(sessions, CashReportGroup.SEMAINE, CashReportSort.RECENTE, fr).map { it.key })
        // CAISSE gives one section per session, keyed by id; ANCIENNE puts s1 (10 March) first.
        assertEquals(listOf("s1", "s2"), cashReportSections(sessions, CashReportGroup.CAISSE, CashReportSort.ANCIENNE, fr).map { it.key })
        // MOIS merges both into one section; NUMERO orders s2 (cash 1) before s1 (cash 2).
        val month = cashReportSections(sessions, CashReportGroup.MOIS, CashReportSort.NUMERO, fr).single()
        assertEquals("Mars 2025", month.label)
        assertEquals(listOf(1, 2), month.sessions.map { it.cashNumber })

        app.store.saveSessions(sessions)
        app.start().logIn()
        app.click("Paramètres")
        app.click("Par mois")
        rule.onNodeWithText("Mars 2025").assertExists()
        // No operations were saved, hence 0 in the summary of the two sessions.
        rule.onNodeWithText("Caisses : 2 • Opérations : 0").assertExists()
        app.click("Par jour")
        rule.onNodeWithText("12/03/2025").assertExists()
        // Par jour replaces the month header with dates such as 12/03/2025.
        rule.onNodeWithText("Mars 2025").assertDoesNotExist()
    }
}
