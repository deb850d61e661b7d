/*
 * Persists the app's settings, login data, agencies, users, compliance reviews, exchange
 * operations, cash sessions, counters and licence state in one private SharedPreferences file, and
 * builds and reads JSON backups of the same data. Lists are kept as JSON array strings: each save
 * rewrites the whole array, and each load parses it back, with a fallback value when parsing
 * fails. Backup creation takes the live lists from the caller, but reads the cash counter straight
 * from preferences. readBackup only parses; the caller must save the snapshot through the save
 * methods and saveCashCounter.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class AppStore(context: Context) {
    private val prefs = context.getSharedPreferences("gestion_devises", Context.MODE_PRIVATE)

    /**
     * The appearance style and colour palette go through the normalize functions, so a stored
     * value is passed through them before the UI sees it.
     */
    fun loadSettings(): AppSettings = AppSettings(
        referenceCurrency = prefs.getString("reference", "EUR") ?: "EUR",
        officeName = prefs.getString("office_name", "") ?: "",
        officeAddress = prefs.getString("office_address", "") ?: "",
        officePhone = prefs.getString("office_phone", "") ?: "",
        officePhoneCountry = prefs.getString("office_phone_country", "ML") ?: "ML",
        language = prefs.getString("language", systemLanguage()) ?: systemLanguage(),
        appearanceStyle = normalizeAppearanceStyle(prefs.getString("appearance_style", "gradient") ?: "gradient"),
        colorPalette = normalizeColorPalette(prefs.getString("color_palette", "blue") ?: "blue"),
    )

    /**
     * Removing appearance_theme leaves appearance_style as the only stored appearance key; style
     * and palette are normalized again before writing.
     */
    fun saveSettings(settings: AppSettings) {
        prefs.edit {
            putString("reference", settings.referenceCurrency)
            putString("office_name", settings.officeName)
            putString("office_address", settings.officeAddress)
            putString("office_phone", settings.officePhone)
            putString("office_phone_country", settings.officePhoneCountry)
            putString("language", settings.language)
            remove("appearance_theme")
            putString("appearance_style", normalizeAppearanceStyle(settings.appearanceStyle))
            putString("color_palette", normalizeColorPalette(settings.colorPalette))
        }
    }

    /**
     * When nothing is stored yet, the fixed defaults are returned. They also seed the fallback
     * administrator in loadUsers.
     */
    fun loadCredentials(): Credentials = Credentials(
        login = prefs.getString("login", "admin") ?: "admin",
        password = prefs.getString("password", "1234") ?: "1234",
    )

    fun saveCredentials(credentials: Credentials) {
        prefs.edit {
            putString("login", credentials.login)
            putString("password", credentials.password)
        }
    }

    /**
     * Returns null whenever the remember_login flag is false, even if login strings are still
     * stored.
     */
    fun rememberedCredentials(): Credentials? =
        if (prefs.getBoolean("remember_login", false)) {
            Credentials(
                login = prefs.getString("remembered_login", "") ?: "",
                password = prefs.getString("remembered_password", "") ?: "",
            )
        } else null

    /**
     * Passing null clears the flag and overwrites both stored strings with empty text. The entries
     * are not removed.
     */
    fun saveRememberedCredentials(credentials: Credentials?) {
        prefs.edit {
            putBoolean("remember_login", credentials != null)
            putString("remembered_login", credentials?.login.orEmpty())
            putString("remembered_password", credentials?.password.orEmpty())
        }
    }

    /**
     * A parse failure and an empty stored array give the same result: one agency with id
     * AGENCE_PRINCIPALE built from the office settings. For example, a blank office name becomes
     * "Agence principale".
     */
    fun loadAgencies(settings: AppSettings): List<Agency> = runCatching {
        val array = JSONArray(prefs.getString("pro_agencies", "[]"))
        List(array.length()) { array.getJSONObject(it).toAgency() }.ifEmpty {
            listOf(
                Agency(
                    "AGENCE_PRINCIPALE", settings.officeName.ifBlank { "Agence principale" },
                    settings.officeAddress, settings.officePhone,
                ),
            )
        }
    }.getOrElse {
        listOf(
            Agency(
                "AGENCE_PRINCIPALE", settings.officeName.ifBlank { "Agence principale" },
                settings.officeAddress, settings.officePhone,
            ),
        )
    }

    /**
     * Replaces the whole stored array with the given list, so removing an agency means saving the
     * list without it.
     */
    fun saveAgencies(items: List<Agency>) {
        prefs.edit { putString("pro_agencies", JSONArray().also { a -> items.forEach { a.put(it.toJson()) } }.toString()) }
    }

    /**
     * With no stored users, or unreadable data, a single ADMINISTRATEUR account with id ADMIN is
     * built from the current credentials.
     */
    fun loadUsers(credentials: Credentials): List<AppUser> = runCatching {
        val array = JSONArray(prefs.getString("pro_users", "[]"))
        List(array.length()) { array.getJSONObject(it).toAppUser() }.ifEmpty {
            listOf(AppUser("ADMIN", "Administrateur", credentials.login, credentials.password, UserRole.ADMINISTRATEUR))
        }
    }.getOrElse {
        listOf(AppUser("ADMIN", "Administrateur", credentials.login, credentials.password, UserRole.ADMINISTRATEUR))
    }

    fun saveUsers(items: List<AppUser>) {
        prefs.edit { putString("pro_users", JSONArray().also { a -> items.forEach { a.put(it.toJson()) } }.toString()) }
    }

    /**
     * Returned newest first by reviewedAt. Any parse error yields an empty list, while the stored
     * string stays untouched until the next save.
     */
    fun loadComplianceReviews(): List<ComplianceReview> = runCatching {
        val array = JSONArray(prefs.getString("pro_compliance", "[]"))
        List(array.length()) { array.getJSONObject(it).toComplianceReview() }.sortedByDescending { it.reviewedAt }
    }.getOrDefault(emptyList())

    fun saveComplianceReviews(items: List<ComplianceReview>) {
        prefs.edit { putString("pro_compliance", JSONArray().also { a -> items.forEach { a.put(it.toJson()) } }.toString()) }
    }

    /**
     * Read, increment, write. A stored 41 returns 42 and leaves 42 stored; with no entry the first
     * number is 1. The KTX edit block applies changes, so the new value is visible in memory at
     * once.
     */
    fun nextCashNumber(): Int {
        val next = prefs.getInt("cash_counter", 0) + 1
        prefs.edit { putInt("cash_counter", next) }
        return next
    }

    /**
     * Sorted newest first by date. Unreadable data yields an empty list instead of throwing.
     */
    fun loadOperations(): List<ExchangeOperation> = runCatching {
        val array = JSONArray(prefs.getString("operations", "[]"))
        List(array.length()) { array.getJSONObject(it).toExchangeOperation() }.sortedByDescending { it.date }
    }.getOrDefault(emptyList())

    fun saveOperations(items: List<ExchangeOperation>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        prefs.edit { putString("operations", array.toString()) }
    }

    /**
     * Sorted newest first by date. As with operations, parse errors give an empty list.
     */
    fun loadSessions(): List<CashSession> = runCatching {
        val array = JSONArray(prefs.getString("cash_sessions", "[]"))
        List(array.length()) { array.getJSONObject(it).toCashSession() }.sortedByDescending { it.date }
    }.getOrDefault(emptyList())

    fun saveSessions(items: List<CashSession>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        prefs.edit { putString("cash_sessions", array.toString()) }
    }

    /**
     * Both the device id and the trial start are created on the first call and persisted, so later
     * calls reuse the same values. The trial therefore ends 1,209,600,000 ms after the first call.
     */
    fun loadLicenseStatus(): LicenseStatus {
        val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            .uppercase(Locale.ROOT).also { prefs.edit { putString("device_id", it) } }
        val startedAt = prefs.getLong("trial_started_at", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
            .also { prefs.edit { putLong("trial_started_at", it) } }
        // With no stored code, verifyLicenseCode receives an empty string. Whenever it yields
        // null, the customer, expiry, plan and device fields of the status are all null.
        val code = prefs.getString("license_code", "")
        val activation = code?.let { verifyLicenseCode(it, deviceId) }
        return LicenseStatus(
            deviceId,
            // 14-day trial
            startedAt + 14L * 24L * 3_600_000L,
            activation?.customerName,
            activation?.expiresAt,
            activation?.plan,
            activation?.authorizedDevices,
        )
    }

    /**
     * runCatching turns the thrown IllegalArgumentException, and each require failure, into a
     * failed Result whose message is the French text shown to the user. The code is only stored
     * after all three checks pass.
     */
    fun activateLicense(code: String, selectedPlan: LicensePlan, selectedDeviceCount: Int): Result<LicenseStatus> = runCatching {
        val status = loadLicenseStatus()
        val proof = verifyLicenseCode(code, status.deviceId)
            ?: throw IllegalArgumentException("Code invalide, expiré ou destiné à un autre appareil.")
        // The chosen plan and device count must both match what the code carries; for example, a
        // code for 3 devices is rejected when 1 is selected.
        require(proof.plan == selectedPlan) {
            "Ce code correspond à l’offre ${proof.plan.label}. Sélectionnez cette offre puis recommencez."
        }
        require(proof.authorizedDevices == selectedDeviceCount) {
            "Ce code est prévu pour ${proof.authorizedDevices} téléphone${if (proof.authorizedDevices > 1) "s" else ""}. " +
                "Sélectionnez ce choix puis recommencez."
        }
        prefs.edit { putString("license_code", code.trim()) }
        // Reloading re-verifies the stored code, so the returned status reflects the persisted
        // state.
        loadLicenseStatus()
    }

    /**
     * Settings are written as given, without normalization. The cash counter comes from
     * preferences, not from an argument.
     */
    fun createBackup(settings: AppSettings, operations: List<ExchangeOperation>, sessions: List<CashSession>, agencies: List<Agency>, users: List<AppUser>, complianceReviews: List<ComplianceReview>): String {
        val root = JSONObject()
        // readBackup checks this tag; it accepts this value and GAV_DATA_1.
        root.put("format", "GAV_DATA_2")
        root.put("created_at", System.currentTimeMillis())
        root.put("settings", JSONObject().apply {
            put("reference", settings.referenceCurrency)
            put("office_name", settings.officeName)
            put("office_address", settings.officeAddress)
            put("office_phone", settings.officePhone)
            put("office_phone_country", settings.officePhoneCountry)
            put("language", settings.language)
            put("appearance_style", settings.appearanceStyle)
            put("color_palette", settings.colorPalette)
        })

        val ops = JSONArray()
        operations.forEach { ops.put(it.toJson()) }
        root.put("operations", ops)

        val cashSessions = JSONArray()
        sessions.forEach { cashSessions.put(it.toJson()) }
        root.put("cash_sessions", cashSessions)

        val proAgencies = JSONArray()
        agencies.forEach { proAgencies.put(it.toJson()) }
        root.put("agencies", proAgencies)

        val proUsers = JSONArray()
        users.forEach { proUsers.put(it.toJson()) }
        root.put("users", proUsers)

        val proCompliance = JSONArray()
        complianceReviews.forEach { proCompliance.put(it.toJson()) }
        root.put("compliance_reviews", proCompliance)
        // Including the counter lets a restore continue cash numbering instead of starting again
        // from 1.
        root.put("cash_counter", prefs.getInt("cash_counter", 0))
        return root.toString()
    }

    /**
     * Throws on malformed JSON, on an unknown format, or when operations or cash_sessions are
     * absent, because getJSONArray requires them. Agencies, users and reviews are optional, so
     * older content without them still parses.
     */
    fun readBackup(content: String): BackupSnapshot {
        val root = JSONObject(content)
        require(root.getString("format") in setOf("GAV_DATA_1", "GAV_DATA_2")) { "Les données de sauvegarde sont invalides." }
        val settingsJson = root.getJSONObject("settings")
        // Missing keys fall back to the same defaults as loadSettings; style and palette are
        // normalized.
        val settings = AppSettings(
            referenceCurrency = settingsJson.optString("reference", "EUR"),
            officeName = settingsJson.optString("office_name"),
            officeAddress = settingsJson.optString("office_address"),
            officePhone = settingsJson.optString("office_phone"),
            officePhoneCountry = settingsJson.optString("office_phone_country", "ML"),
            language = settingsJson.optString("language", systemLanguage()),
            appearanceStyle = normalizeAppearanceStyle(settingsJson.optString("appearance_style", "gradient")),
            colorPalette = normalizeColorPalette(settingsJson.optString("color_palette", "blue")),
        )
        val operationsJson = root.getJSONArray("operations")
        val operations = List(operationsJson.length()) { operationsJson.getJSONObject(it).toExchangeOperation() }
        val sessionsJson = root.getJSONArray("cash_sessions")
        val sessions = List(sessionsJson.length()) { sessionsJson.getJSONObject(it).toCashSession() }
        val agenciesJson = root.optJSONArray("agencies")
        // A missing or empty agencies array is replaced by the default main agency from the
        // restored settings, matching loadAgencies.
        val agencies = (agenciesJson?.let { array -> List(array.length()) { array.getJSONObject(it).toAgency() } } ?: emptyList())
            .ifEmpty {
                listOf(Agency("AGENCE_PRINCIPALE", settings.officeName.ifBlank { "Agence principale" }, settings.officeAddress, settings.officePhone))
            }
        val usersJson = root.optJSONArray("users")
        // Unlike agencies, an absent users array stays empty here; the administrator default only
        // appears later through loadUsers.
        val users = usersJson?.let { array -> List(array.length()) { array.getJSONObject(it).toAppUser() } } ?: emptyList()
        val reviewsJson = root.optJSONArray("compliance_reviews")
        val reviews = reviewsJson?.let { array -> List(array.length()) { array.getJSONObject(it).toComplianceReview() } } ?: emptyList()
        // Defaults to 0 when absent, so numbering would restart at 1 after restore.
        val cashCounter = root.optInt("cash_counter", 0)
        return BackupSnapshot(settings, operations, sessions, cashCounter, agencies, users, reviews)
    }

    /**
     * Overwrites the counter outright. nextCashNumber then continues from this value.
     */
    fun saveCashCounter(value: Int) = prefs.edit { putInt("cash_counter", value) }
}
