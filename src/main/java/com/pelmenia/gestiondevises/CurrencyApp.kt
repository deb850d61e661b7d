/*
 * Root of the Compose UI. It loads the persisted data from AppStore into remembered states,
 * applies the theme, and chooses between the licence screen, the login screen and the main frame.
 * Once a user is signed in, MainFrame derives the active agency's settings, sessions and overdue
 * session. It routes a bottom navigation bar to the four screens and hands them the states and
 * adapter objects built from those states. Pointer input on the root is given to
 * detectActivityTaps with a tick state, and each new tick value restarts a timer that signs the
 * user out after INACTIVITY_LOCK_MILLIS. The login screen uses a callback that returns an error
 * text, or null on success.
 */
package com.pelmenia.gestiondevises

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** After this long without a press the app goes back to the login screen. */
const val INACTIVITY_LOCK_MILLIS = 5L * 60L * 1000L

/**
 * French labels come from the enum; the English ones are written here.
 */
fun screenLabel(screen: Screen, settings: AppSettings): String = when (screen) {
    Screen.DASHBOARD -> text(settings, screen.label, "Home")
    Screen.HISTORY -> text(settings, screen.label, "History")
    Screen.ANALYSIS -> text(settings, screen.label, "Analysis")
    Screen.SETTINGS -> text(settings, screen.label, "Settings")
}

/**
 * The palette picks the primary colour, and any unrecognised palette gets the last branch's
 * colour. Only the normalised style "dark" builds the dark scheme, which also sets onPrimary,
 * surface and background; every other style uses the light scheme with just the primary.
 */
fun appColorScheme(settings: AppSettings) = when (normalizeColorPalette(settings.colorPalette)) {
    "green" -> Color(0xFF137547)
    "violet" -> Color(0xFF6A1B9A)
    else -> Color(0xFF1565C0)
}.let { primary ->
    if (normalizeAppearanceStyle(settings.appearanceStyle) == "dark") darkColorScheme(primary = primary, onPrimary = Color.White, surface = Color(0xFF1B1F26), background = Color(0xFF111418))
    else lightColorScheme(primary = primary)
}

@Composable
fun CurrencyApp(store: AppStore) {
    // The store is read once, when these states are first remembered. Later changes reach the
    // store and the states through the action functions.
    val settingsState = remember { mutableStateOf(store.loadSettings()) }
    val credentialsState = remember { mutableStateOf(store.loadCredentials()) }
    // The users are loaded from the credentials state and the agencies from the settings state, so
    // both must come after the states they read.
    val usersState = remember { mutableStateOf(store.loadUsers(credentialsState.value)) }
    val agenciesState = remember { mutableStateOf(store.loadAgencies(settingsState.value)) }
    val sessionsState = remember { mutableStateOf(store.loadSessions()) }
    val operationsState = remember { mutableStateOf(store.loadOperations()) }
    val complianceReviewsState = remember { mutableStateOf(store.loadComplianceReviews()) }
    val licenseState = remember { mutableStateOf(store.loadLicenseStatus()) }
    // With no remembered pair, an empty pair is used, and the login screen then starts with
    // "remember me" unticked.
    val rememberedCredentialsState = remember { mutableStateOf(store.rememberedCredentials() ?: Credentials("", "")) }
    // The active agency is not persisted, so every start begins at the main agency.
    val activeAgencyIdState = remember { mutableStateOf("AGENCE_PRINCIPALE") }
    // null means signed out; the inactivity lock sets it back to null.
    val userState = remember { mutableStateOf<AppUser?>(null) }
    val selected = remember { mutableStateOf(Screen.DASHBOARD) }
    val settingsTab = remember { mutableStateOf(SettingsTab.CAISSE) }
    // Only changes of this value matter: each new value relaunches the inactivity effect below.
    val activityTick = remember { mutableStateOf(0) }

    val settings = settingsState.value
    val license = licenseState.value
    // An activated licence enables Pro features only on the PRO plan. Without activation, Pro
    // features follow canUse.
    val proEnabled = if (license.isActivated) license.plan == LicensePlan.PRO else license.canUse
    val user = userState.value

    MaterialTheme(colorScheme = appColorScheme(settings)) {
        // The gradient style blends primary at 18 % opacity over the background at the top, fading
        // to the plain background. Other styles get a two-stop gradient of the same colour, which
        // is a flat fill.
        val background = if (settings.appearanceStyle == "gradient") {
            Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f).compositeOver(MaterialTheme.colorScheme.background), MaterialTheme.colorScheme.background))
        } else Brush.verticalGradient(listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.background))
        // The pointer input sits on the root Box, so it covers every branch below, the login and
        // licence screens included.
        Box(Modifier.fillMaxSize().background(background).pointerInput(Unit) { detectActivityTaps(activityTick) }) {
            when {
                // A licence that cannot be used hides everything else, login included, until
                // LicenseSection changes licenseState.
                !license.canUse -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    LicenseSection(store, settings, licenseState)
                }
                user == null -> LoginScreen(
                    settings,
                    rememberedCredentialsState.value,
                    ResetForgottenPasswordAdapter(store, usersState, settingsState, credentialsState, rememberedCredentialsState)
                ) { login, password, remember ->
                    val found = usersState.value.firstOrNull { it.login == login.trim() && it.password == password && it.enabled }
                    when {
                        // Blank fields are reported before the lookup result is used. A disabled
                        // user, or a wrong password, gives the same message as an unknown login.
                        login.isBlank() || password.isBlank() -> text(settings, "Saisissez l’identifiant et le mot de passe.", "Enter the login and password.")
                        found == null -> text(settings, "Identifiant ou mot de passe incorrect.", "Wrong login or password.")
                        else -> {
                            // With "remember me" off, null is passed to the store and the state is
                            // reset to the empty pair. Otherwise the trimmed login is kept with
                            // the password as typed.
                            val remembered = if (remember) Credentials(login.trim(), password) else null
                            store.saveRememberedCredentials(remembered)
                            rememberedCredentialsState.value = remembered ?: Credentials("", "")
                            // A non-administrator whose current agency is not in their agencyIds
                            // is moved to the first one listed, or to the main agency when the
                            // list is empty. Administrators keep the current agency.
                            if (found.role != UserRole.ADMINISTRATEUR && activeAgencyIdState.value !in found.agencyIds) {
                                activeAgencyIdState.value = found.agencyIds.firstOrNull() ?: "AGENCE_PRINCIPALE"
                            }
                            // Sign-in always lands on the dashboard. The user is set last, which
                            // switches the next composition to MainFrame.
                            selected.value = Screen.DASHBOARD
                            userState.value = found
                            // Returning null tells LoginScreen there is no error to show.
                            null
                        }
                    }
                }
                else -> {
                    // Every press restarts the countdown on the main looper.
                    DisposableEffect(activityTick.value) {
                        // Each effect posts a single lock. onDispose removes it when the tick
                        // changes or this branch leaves composition, so only the latest countdown
                        // can fire.
                        val handler = Handler(Looper.getMainLooper())
                        // Clearing the user returns to the login screen; the stored data and the
                        // remembered credentials are left untouched.
                        val lock = Runnable { userState.value = null }
                        handler.postDelayed(lock, INACTIVITY_LOCK_MILLIS)
                        onDispose { handler.removeCallbacks(lock) }
                    }
                    MainFrame(
                        store, settingsState, credentialsState, usersState, agenciesState, sessionsState, operationsState,
                        complianceReviewsState, licenseState, activeAgencyIdState, selected, settingsTab, user, proEnabled
                    )
                }
            }
        }
    }
}

@Composable
private fun MainFrame(
    store: AppStore,
    settingsState: MutableState<AppSettings>,
    credentialsState: MutableState<Credentials>,
    usersState: MutableState<List<AppUser>>,
    agenciesState: MutableState<List<Agency>>,
    sessionsState: MutableState<List<CashSession>>,
    operationsState: MutableState<List<ExchangeOperation>>,
    complianceReviewsState: MutableState<List<ComplianceReview>>,
    licenseState: MutableState<LicenseStatus>,
    activeAgencyIdState: MutableState<String>,
    selected: MutableState<Screen>,
    settingsTab: MutableState<SettingsTab>,
    user: AppUser,
    proEnabled: Boolean,
) {
    val settings = settingsState.value
    val isAdministrator = user.role == UserRole.ADMINISTRATEUR
    // Administrators may choose any enabled agency; other users only the enabled agencies listed
    // in their agencyIds.
    val selectableAgencies = agenciesState.value.filter { it.enabled && (isAdministrator || it.id in user.agencyIds) }
    val activeAgency = agenciesState.value.firstOrNull { it.id == activeAgencyIdState.value }
    // The main agency, or an active id that matches no agency, uses the global office fields. Any
    // other agency replaces the name, address and phone with its own.
    val agencySettings = if (activeAgency == null || activeAgency.id == "AGENCE_PRINCIPALE") settings
    else settings.copy(officeName = activeAgency.name, officeAddress = activeAgency.address, officePhone = activeAgency.phone)
    // All sessions of the active agency, whether open or closed.
    val agencySessions = sessionsState.value.filter { it.agencyId == activeAgencyIdState.value }
    val today = LocalDate.now().toString()
    // LocalDate's toString is an ISO date, so the comparison is textual. A session left open from
    // an earlier day counts as overdue, and the first such session in list order is the one used.
    val overdueAgencySession = agencySessions.firstOrNull { it.closedAt == null && it.date < today }

    // These dialog flags are shared: the request adapters raise them, and DashboardScreen receives
    // them together with the dialog states.
    val officeInformationRequired = remember { mutableStateOf(false) }
    val dailyClosingRequired = remember { mutableStateOf(false) }
    val openingRequired = remember { mutableStateOf(false) }
    val addDialog = remember { mutableStateOf(false) }
    val addOperationType = remember { mutableStateOf(OperationType.ACHAT) }
    // null means no quick contribution or withdrawal dialog is open.
    val quickCashMovement = remember { mutableStateOf<OperationType?>(null) }

    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            NavigationBar {
                // The tabs follow Screen's declaration order, and a tap only changes selected.
                Screen.entries.forEach { screen ->
                    NavigationBarItem(
                        selected = selected.value == screen,
                        onClick = { selected.value = screen },
                        icon = {
                            Icon(
                                when (screen) {
                                    Screen.DASHBOARD -> Icons.Default.Home
                                    Screen.HISTORY -> Icons.Default.History
                                    Screen.ANALYSIS -> Icons.Default.Analytics
                                    Screen.SETTINGS -> Icons.Default.Settings
                                },
                                contentDescription = null
                            )
                        },
                        label = { Text(screenLabel(screen, settings)) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).testTag("screen").pointerInput(Unit) { detectScreenSwipes(selected) }) {
            // Besides the tabs, selected is also handed to detectScreenSwipes on the Box above.
            when (selected.value) {
                // onShowInformations sets both the settings tab and the screen, so Settings opens
                // directly on INFORMATIONS.
                Screen.DASHBOARD -> DashboardScreen(
                    store, settings, agencySettings, sessionsState, operationsState, complianceReviewsState,
                    agencySessions, overdueAgencySession, selectableAgencies, activeAgencyIdState, proEnabled,
                    RequestNewOperationAdapter(
                        agencySettings, overdueAgencySession, agencySessions, officeInformationRequired,
                        dailyClosingRequired, addOperationType, addDialog, openingRequired
                    ),
                    RequestCashMovementAdapter(
                        agencySettings, overdueAgencySession, agencySessions, officeInformationRequired,
                        dailyClosingRequired, quickCashMovement, openingRequired
                    ),
                    officeInformationRequired, dailyClosingRequired, openingRequired, addDialog, addOperationType, quickCashMovement,
                    onShowInformations = {
                        settingsTab.value = SettingsTab.INFORMATIONS
                        selected.value = Screen.SETTINGS
                    }
                )
                // History and analysis only see the active agency's sessions, together with the
                // full operation list.
                Screen.HISTORY -> HistoryScreen(settings, agencySettings, store, sessionsState, operationsState, agencySessions)
                Screen.ANALYSIS -> AnalysisScreen(settings, agencySessions, operationsState.value)
                // Only SettingsScreen receives the adapters that write credentials, agency
                // settings, agencies, users and backups.
                Screen.SETTINGS -> SettingsScreen(
                    store, settingsState, settingsTab, credentialsState, usersState, agenciesState, sessionsState, operationsState,
                    complianceReviewsState, licenseState, agencySettings, agencySessions, proEnabled, isAdministrator,
                    UpdateCredentialsAdapter(store, credentialsState, usersState),
                    UpdateAgencySettingsAdapter(proEnabled, settingsState, store, agenciesState, activeAgency, activeAgencyIdState),
                    ReplaceAgenciesAdapter(store, agenciesState, activeAgencyIdState),
                    ReplaceUsersAdapter(store, usersState),
                    RestoreBackupAdapter(
                        store, settingsState, operationsState, sessionsState, agenciesState, activeAgencyIdState,
                        usersState, complianceReviewsState
                    )
                )
            }
        }
    }
}

@Composable
private fun LoginScreen(
    settings: AppSettings,
    remembered: Credentials,
    onResetPassword: (String, String) -> String,
    onLogin: (String, String, Boolean) -> String?,
) {
    // The fields start from the remembered pair, and "remember me" starts ticked only when a login
    // was remembered.
    var login by remember { mutableStateOf(remembered.login) }
    var password by remember { mutableStateOf(remembered.password) }
    var rememberMe by remember { mutableStateOf(remembered.login.isNotBlank()) }
    // Holds the last message from onLogin; an empty string shows nothing.
    var error by remember { mutableStateOf("") }
    var showReset by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The app title is fixed and does not follow the office name.
        Text("GAV Devises", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = appearanceTextColor(Navy))
        Text(text(settings, "Connexion", "Sign in"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(login, { login = it }, label = { Text(text(settings, "Identifiant", "Login")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("login"))
        OutlinedTextField(
            password, { password = it }, label = { Text(text(settings, "Mot de passe", "Password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().testTag("password")
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it }, modifier = Modifier.testTag("remember"))
            Text(text(settings, "Se souvenir de moi", "Remember me"))
        }
        if (error.isNotBlank()) Text(error, color = Red)
        // A successful login returns null, which clears any earlier message.
        Button(onClick = { error = onLogin(login, password, rememberMe).orEmpty() }, modifier = Modifier.fillMaxWidth()) {
            Text(text(settings, "Se connecter", "Sign in"))
        }
        TextButton(onClick = { showReset = true }) { Text(text(settings, "Mot de passe oublié ?", "Forgot password?")) }
    }
    // The reset fields are remembered inside this branch, so closing and reopening the dialog
    // starts them empty.
    if (showReset) {
        var resetLogin by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var message by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReset = false },
            title = { Text(text(settings, "Mot de passe oublié", "Forgotten password")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(resetLogin, { resetLogin = it }, label = { Text(text(settings, "Identifiant", "Login")) }, singleLine = true, modifier = Modifier.testTag("resetLogin"))
                    // Unlike the sign-in password, the new password field has no masking
                    // transformation.
                    OutlinedTextField(newPassword, { newPassword = it }, label = { Text(text(settings, "Nouveau mot de passe", "New password")) }, singleLine = true, modifier = Modifier.testTag("resetPassword"))
                    // Shows whatever onResetPassword returned, error or success. The dialog stays
                    // open in both cases until it is closed.
                    if (message.isNotBlank()) Text(message)
                }
            },
            confirmButton = { TextButton(onClick = { message = onResetPassword(resetLogin, newPassword) }) { Text(text(settings, "Réinitialiser", "Reset")) } },
            dismissButton = { TextButton(onClick = { showReset = false }) { Text(text(settings, "Fermer", "Close")) } }
        )
    }
}
