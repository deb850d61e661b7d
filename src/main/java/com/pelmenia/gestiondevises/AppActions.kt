/*
 * Holds the actions the screens trigger. These are the guards before recording an operation or a
 * cash movement, saving office, agency, user and credential changes, resetting a forgotten
 * password, restoring a backup, and looking up an online rate. The saving actions write to
 * AppStore and then set the matching MutableState, so the screens show what was stored. Several
 * actions chain together: updateCredentials goes through replaceUsers, and updateAgencySettings
 * and restoreBackup go through replaceAgencies, which also checks the active agency id.
 * fetchOnlineRate is the only suspending function here, and it turns network and parsing failures
 * into a failed Result.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The first guard that fails raises its flag; when all pass, the operation dialog opens. */
fun requestNewOperation(
    agencySettings: AppSettings,
    overdueAgencySession: CashSession?,
    agencySessions: List<CashSession>,
    officeInformationRequired: MutableState<Boolean>,
    dailyClosingRequired: MutableState<Boolean>,
    addOperationType: MutableState<OperationType>,
    addDialog: MutableState<Boolean>,
    openingRequired: MutableState<Boolean>,
    type: OperationType
) {
    // The type is recorded before any guard runs, so addOperationType holds the requested type
    // even when a guard raises a flag instead of opening the dialog.
    addOperationType.value = type
    // Order matters. A blank office name wins over an overdue session, which wins over having no
    // open session. At most one state is set per call, and none is ever set back to false here.
    when {
        agencySettings.officeName.isBlank() -> officeInformationRequired.value = true
        overdueAgencySession != null -> dailyClosingRequired.value = true
        // Opening is required when every session of the agency has a closedAt, and also when the
        // list is empty.
        agencySessions.none { it.closedAt == null } -> openingRequired.value = true
        else -> addDialog.value = true
    }
}

/** Same guards as requestNewOperation, then the contribution or withdrawal dialog opens. */
fun requestCashMovement(
    agencySettings: AppSettings,
    overdueAgencySession: CashSession?,
    agencySessions: List<CashSession>,
    officeInformationRequired: MutableState<Boolean>,
    dailyClosingRequired: MutableState<Boolean>,
    quickCashMovement: MutableState<OperationType?>,
    openingRequired: MutableState<Boolean>,
    type: OperationType
) {
    // Unlike requestNewOperation, nothing is stored when a guard fires; the type reaches
    // quickCashMovement only when all three guards pass.
    when {
        agencySettings.officeName.isBlank() -> officeInformationRequired.value = true
        overdueAgencySession != null -> dailyClosingRequired.value = true
        agencySessions.none { it.closedAt == null } -> openingRequired.value = true
        else -> quickCashMovement.value = type
    }
}

/** Saves the office information; with Pro features the active agency takes the name, address and phone, which stay global only for the main agency. */
fun updateAgencySettings(
    proEnabled: Boolean,
    settingsState: MutableState<AppSettings>,
    store: AppStore,
    agenciesState: MutableState<List<Agency>>,
    activeAgency: Agency?,
    activeAgencyIdState: MutableState<String>,
    next: AppSettings
) {
    val current = settingsState.value
    // For a non-main agency under Pro, the global settings keep their current office name, address
    // and phone, and only the other fields of next are saved. Without Pro, with no active agency,
    // or for the main agency, next is saved as it is.
    val saved = if (proEnabled && activeAgency != null && activeAgency.id != "AGENCE_PRINCIPALE") {
        next.copy(officeName = current.officeName, officeAddress = current.officeAddress, officePhone = current.officePhone)
    } else next
    store.saveSettings(saved)
    settingsState.value = saved
    // The active agency's record always takes next's address and phone. It takes next's office
    // name too, unless that name is blank, in which case the agency keeps its old name.
    if (proEnabled && activeAgency != null) {
        replaceAgencies(store, agenciesState, activeAgencyIdState, agenciesState.value.map {
            if (it.id == activeAgency.id) it.copy(name = next.officeName.ifBlank { it.name }, address = next.officeAddress, phone = next.officePhone) else it
        })
    }
}

/** When the active agency is no longer enabled, the first enabled one takes its place. */
fun replaceAgencies(store: AppStore, agenciesState: MutableState<List<Agency>>, activeAgencyIdState: MutableState<String>, next: List<Agency>) {
    store.saveAgencies(next)
    agenciesState.value = next
    // Runs after the list is saved. The active id is only corrected in state, not written to the
    // store. Example: active "B" is disabled in [A disabled, B disabled, C enabled], so C becomes
    // active; with no enabled agency the id falls back to "AGENCE_PRINCIPALE".
    if (next.none { it.id == activeAgencyIdState.value && it.enabled }) {
        activeAgencyIdState.value = next.firstOrNull { it.enabled }?.id ?: "AGENCE_PRINCIPALE"
    }
}

fun replaceUsers(store: AppStore, usersState: MutableState<List<AppUser>>, next: List<AppUser>) {
    store.saveUsers(next)
    usersState.value = next
}

/** The built-in ADMIN user always mirrors the credentials. */
fun updateCredentials(store: AppStore, credentialsState: MutableState<Credentials>, usersState: MutableState<List<AppUser>>, next: Credentials) {
    store.saveCredentials(next)
    credentialsState.value = next
    // Only the user with id "ADMIN" gets the new login and password; every other user is passed
    // through unchanged.
    replaceUsers(store, usersState, usersState.value.map { if (it.id == "ADMIN") it.copy(login = next.login, password = next.password) else it })
}

fun resetForgottenPassword(
    store: AppStore,
    usersState: MutableState<List<AppUser>>,
    settingsState: MutableState<AppSettings>,
    credentialsState: MutableState<Credentials>,
    rememberedCredentialsState: MutableState<Credentials>,
    username: String,
    newPassword: String
): String {
    val settings = settingsState.value
    // Only the typed login is trimmed. Stored logins are compared as they are, and the first match
    // wins.
    val user = usersState.value.firstOrNull { it.login == username.trim() }
    if (user == null || newPassword.isBlank()) {
        return text(settings, "Identifiant inconnu ou nouveau mot de passe vide.", "Unknown login or empty new password.")
    }
    // The ADMIN user is changed through the credentials, which also rewrites the ADMIN entry in
    // users. Any other user has only its password replaced.
    if (user.id == "ADMIN") {
        updateCredentials(store, credentialsState, usersState, credentialsState.value.copy(password = newPassword))
    } else {
        replaceUsers(store, usersState, usersState.value.map { if (it.id == user.id) it.copy(password = newPassword) else it })
    }
    // The remembered pair is rewritten only when it belongs to this user, so the login form's
    // prefilled password matches the new one.
    if (store.rememberedCredentials()?.login == user.login) {
        val remembered = Credentials(user.login, newPassword)
        store.saveRememberedCredentials(remembered)
        rememberedCredentialsState.value = remembered
    }
    return text(settings, "Mot de passe réinitialisé pour ${user.login}.", "Password reset for ${user.login}.")
}

fun restoreBackup(
    store: AppStore,
    settingsState: MutableState<AppSettings>,
    operationsState: MutableState<List<ExchangeOperation>>,
    sessionsState: MutableState<List<CashSession>>,
    agenciesState: MutableState<List<Agency>>,
    activeAgencyIdState: MutableState<String>,
    usersState: MutableState<List<AppUser>>,
    complianceReviewsState: MutableState<List<ComplianceReview>>,
    content: String
): String {
    // A backup that cannot be read returns this message before anything is saved, leaving the
    // stored data and states as they were.
    val backup = runCatching { store.readBackup(content) }.getOrElse {
        return text(settingsState.value, "Les données de sauvegarde sont invalides.", "The backup data is invalid.")
    }
    store.saveSettings(backup.settings)
    store.saveOperations(backup.operations)
    store.saveSessions(backup.sessions)
    store.saveCashCounter(backup.cashCounter)
    store.saveAgencies(backup.agencies)
    // An empty user list in the backup keeps the current users rather than saving none.
    if (backup.users.isNotEmpty()) store.saveUsers(backup.users)
    store.saveComplianceReviews(backup.complianceReviews)
    // The states are reloaded from the store instead of being copied from the backup object, so
    // they hold exactly what the loaders return.
    settingsState.value = store.loadSettings()
    operationsState.value = store.loadOperations()
    sessionsState.value = store.loadSessions()
    // Agencies go through replaceAgencies, so the active agency id is checked against the restored
    // list and replaced if it is no longer enabled there.
    replaceAgencies(store, agenciesState, activeAgencyIdState, store.loadAgencies(settingsState.value))
    // Users are loaded with the credentials now in the store, which the backup does not overwrite
    // here.
    usersState.value = store.loadUsers(store.loadCredentials())
    complianceReviewsState.value = store.loadComplianceReviews()
    return text(settingsState.value, "Sauvegarde restaurée.", "Backup restored.")
}

/** Base URL of the rates service; the system property points it elsewhere (see README). */
fun ratesServiceUrl(): String = System.getProperty("gav.rates.url", "https://open.er-api.com/v6/latest")

/** Asks the rates service for `{base}/{code}` and reads `rates[reference]` from its JSON answer. */
suspend fun fetchOnlineRate(code: String, reference: String): Result<Double> = withContext(Dispatchers.IO) {
    runCatching {
        // The code is trimmed and upper-cased, then appended as the last path segment. Example:
        // code " usd" with reference "xof" asks for the USD resource and reads rates["XOF"].
        val connection = URL("${ratesServiceUrl()}/${code.trim().uppercase()}").openConnection() as HttpURLConnection
        // Connecting and reading each wait at most 8 000 ms, so a stalled service ends in a failed
        // Result instead of hanging the coroutine.
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        try {
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val rate = JSONObject(body).getJSONObject("rates").getDouble(reference.uppercase())
            // A zero or negative rate throws inside runCatching and becomes a failed Result, as do
            // HTTP error responses, a missing rates key or currency, and malformed JSON.
            require(rate > 0)
            rate
        } finally {
            // Runs whether reading succeeded or threw, so the connection is released in both
            // cases.
            connection.disconnect()
        }
    }
}
