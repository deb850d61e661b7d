/*
 * Builds the settings screen as a tab row over five tabs, each drawing its own section from the
 * state holders and callbacks that SettingsScreen passes down. Appearance and licence changes are
 * written straight into the store and the MutableState holders. Credentials, office details,
 * agencies, users and backup restore leave through callbacks, so the caller persists them. The
 * cash tab sorts and groups sessions into report sections through cashReportSections,
 * cashReportKey and cashReportLabel. The Pro tab lays agencies, users and compliance reviews out
 * in one lazy list, and labels are handed to text as French and English pairs.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.IsoFields
import java.util.Locale

/**
 * The French text comes from the tab's own label and the English text is a literal. The when has
 * no else, so adding a SettingsTab entry stops compilation until it gets a label here.
 */
fun settingsTabLabel(tab: SettingsTab, settings: AppSettings): String = when (tab) {
    SettingsTab.CAISSE -> text(settings, tab.label, "Cash")
    SettingsTab.SECURITE -> text(settings, tab.label, "Security")
    SettingsTab.INFORMATIONS -> text(settings, tab.label, "Information")
    SettingsTab.APPARENCE -> text(settings, tab.label, "Appearance")
    SettingsTab.PRO -> text(settings, tab.label, "Pro")
}

/**
 * Both languages are literals here, unlike the tab and sort labels, which take their French text
 * from the enum.
 */
fun cashReportGroupLabel(group: CashReportGroup, settings: AppSettings): String = when (group) {
    CashReportGroup.CAISSE -> text(settings, "Par caisse", "By cash session")
    CashReportGroup.JOUR -> text(settings, "Par jour", "By day")
    CashReportGroup.SEMAINE -> text(settings, "Par semaine", "By week")
    CashReportGroup.MOIS -> text(settings, "Par mois", "By month")
}

/**
 * The French text comes from sort.label, and only the English wording is written here.
 */
fun cashReportSortLabel(sort: CashReportSort, settings: AppSettings): String = when (sort) {
    CashReportSort.RECENTE -> text(settings, sort.label, "Most recent cash session")
    CashReportSort.ANCIENNE -> text(settings, sort.label, "Oldest cash session")
    CashReportSort.NUMERO -> text(settings, sort.label, "Cash number")
}

/**
 * Report sections of Settings > Caisse. The sessions are sorted first (RECENTE: newest date first,
 * then highest cash number; ANCIENNE: oldest date first, then lowest number; NUMERO: cash number
 * ascending) and then grouped in that order: sections follow the order of their first session and
 * keep their sessions in the same order. Keys: the session id (CAISSE), yyyy-MM-dd (JOUR), the
 * ISO week yyyy-Www (SEMAINE), yyyy-MM (MOIS).
 */
internal fun cashReportSections(
    sessions: List<CashSession>,
    group: CashReportGroup,
    sort: CashReportSort,
    settings: AppSettings,
): List<CashReportSection> {
    // Dates are compared as strings, which follows calendar order only for zero-padded yyyy-MM-dd
    // values. Example with (2024-03-02, #1), (2024-03-02, #2) and (2024-03-01, #5): RECENTE gives
    // #2, #1, #5; ANCIENNE gives #5, #1, #2; NUMERO gives #1, #2, #5. sortedBy is stable, so equal
    // cash numbers keep their input order.
    val sorted = when (sort) {
        CashReportSort.RECENTE -> sessions.sortedWith(compareByDescending<CashSession> { it.date }.thenByDescending { it.cashNumber })
        CashReportSort.ANCIENNE -> sessions.sortedWith(compareBy<CashSession> { it.date }.thenBy { it.cashNumber })
        CashReportSort.NUMERO -> sessions.sortedBy { it.cashNumber }
    }
    // groupBy keeps keys in the order they first appear and items in list order, which keeps the
    // sort visible after grouping. Each label is built from the section's first session, for
    // example the newest one under RECENTE.
    return sorted.groupBy { cashReportKey(it, group) }.map { (key, items) ->
        CashReportSection(key, cashReportLabel(key, items.first(), group, settings), items)
    }
}

/**
 * If LocalDate.parse rejects the date, the raw date text becomes the key for every grouping,
 * CAISSE included. All such sessions with the same text then share one section.
 */
private fun cashReportKey(session: CashSession, group: CashReportGroup): String {
    val date = runCatching { LocalDate.parse(session.date) }.getOrNull() ?: return session.date
    return when (group) {
        CashReportGroup.CAISSE -> session.id
        CashReportGroup.JOUR -> date.toString()
        // Uses the ISO week-based year and a zero-padded week number. 2021-01-01 falls in week 53
        // of 2020 and gives 2020-W53, while 2024-03-05 gives 2024-W10. Locale.ROOT keeps the
        // digits ASCII whatever the device locale.
        CashReportGroup.SEMAINE -> String.format(
            Locale.ROOT, "%d-W%02d", date.get(IsoFields.WEEK_BASED_YEAR), date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        )
        // YearMonth prints yyyy-MM, for example 2024-03. cashReportLabel reads the year back from
        // the first four characters of this key.
        CashReportGroup.MOIS -> YearMonth.from(date).toString()
    }
}

/**
 * The branches are tried in order. CAISSE always uses the session title, even when the date cannot
 * be parsed. Otherwise an unparseable date falls back to displayDate of the raw text, as JOUR
 * does.
 */
private fun cashReportLabel(key: String, session: CashSession, group: CashReportGroup, settings: AppSettings): String {
    val date = runCatching { LocalDate.parse(session.date) }.getOrNull()
    // The final branch covers MOIS: the month name in French or English with its first letter
    // upper-cased, then the year taken from the key. For example, key 2024-03 gives "March 2024"
    // or "Mars 2024".
    return when {
        group == CashReportGroup.CAISSE -> cashSessionTitle(settings, session)
        date == null || group == CashReportGroup.JOUR -> displayDate(session.date)
        // Example: 2021-01-01 in English gives "Week 53 • 2020". The week number is not
        // zero-padded here, unlike in the key.
        group == CashReportGroup.SEMAINE -> text(settings, "Semaine ", "Week ") + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) +
            " • " + date.get(IsoFields.WEEK_BASED_YEAR)
        else -> date.month.getDisplayName(TextStyle.FULL, if (isEnglish(settings)) Locale.ENGLISH else Locale.FRENCH)
            .replaceFirstChar { it.uppercase() } + " " + key.take(4)
    }
}

/**
 * Epoch milliseconds become a calendar date in the device's time zone, so the same instant can
 * print a different day in another zone. For example, 0 prints 01/01/1970 in UTC but 31/12/1969
 * anywhere west of it.
 */
private fun licenseDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

/**
 * Reads every list and setting from the passed states on each recomposition. Changes that must be
 * persisted leave through the callbacks, the store or the passed state holders.
 */
@Composable
internal fun SettingsScreen(
    store: AppStore,
    settingsState: MutableState<AppSettings>,
    settingsTab: MutableState<SettingsTab>,
    credentialsState: MutableState<Credentials>,
    usersState: MutableState<List<AppUser>>,
    agenciesState: MutableState<List<Agency>>,
    sessionsState: MutableState<List<CashSession>>,
    operationsState: MutableState<List<ExchangeOperation>>,
    complianceReviewsState: MutableState<List<ComplianceReview>>,
    licenseState: MutableState<LicenseStatus>,
    agencySettings: AppSettings,
    agencySessions: List<CashSession>,
    proEnabled: Boolean,
    isAdministrator: Boolean,
    onCredentialsChange: (Credentials) -> Unit,
    onAgencySettingsChange: (AppSettings) -> Unit,
    onAgenciesChange: (List<Agency>) -> Unit,
    onUsersChange: (List<AppUser>) -> Unit,
    onRestoreBackup: (String) -> String,
) {
    val settings = settingsState.value
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        // selectedTabIndex uses the enum ordinal. This matches each tab's position because the
        // tabs are emitted in SettingsTab.entries order.
        ScrollableTabRow(selectedTabIndex = settingsTab.value.ordinal, edgePadding = 8.dp) {
            SettingsTab.entries.forEach { tab ->
                Tab(
                    selected = settingsTab.value == tab,
                    onClick = { settingsTab.value = tab },
                    text = { Text(settingsTabLabel(tab, settings)) },
                    modifier = Modifier.testTag("settingsTab_" + tab.name)
                )
            }
        }
        when (settingsTab.value) {
            // The cash tab is given agencySettings and agencySessions, not settingsState or
            // sessionsState.
            SettingsTab.CAISSE -> SettingsCashReports(agencySettings, agencySessions, operationsState.value, context)
            // When proEnabled is false, the Pro tab can still be selected but shows only a notice.
            // isAdministrator is checked further down, inside SettingsPro.
            SettingsTab.PRO -> if (proEnabled) {
                SettingsPro(
                    settings, agenciesState.value, usersState.value, complianceReviewsState.value, operationsState.value,
                    isAdministrator, onAgenciesChange, onUsersChange
                )
            } else {
                Text(
                    text(settings, "Les fonctions Pro sont disponibles avec la licence Pro.", "Pro features are available with the Pro licence."),
                    modifier = Modifier.padding(16.dp)
                )
            }
            else -> key(settingsTab.value) {
                // SECURITE, INFORMATIONS and APPARENCE all reach this same branch. The key on the
                // tab gives each of them its own composition, so the scroll position and the
                // remembered form fields reset on a tab switch instead of carrying over from one
                // tab to the next.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // This else is reached only for APPARENCE, because the outer when has already
                    // handled CAISSE and PRO.
                    when (settingsTab.value) {
                        SettingsTab.SECURITE -> SettingsSecurity(settings, credentialsState.value, onCredentialsChange)
                        SettingsTab.INFORMATIONS -> {
                            // The office form and the licence card appear one after the other in
                            // the same scrolling column.
                            SettingsInformations(settingsState, agencySettings, onAgencySettingsChange)
                            LicenseSection(store, settings, licenseState)
                        }
                        else -> {
                            SettingsAppearance(store, settingsState)
                            SettingsBackup(
                                store, settings, context, operationsState.value, sessionsState.value, agenciesState.value,
                                usersState.value, complianceReviewsState.value, onRestoreBackup
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = appearanceTextColor(Navy))
}

/**
 * A single-choice chip row in which a chip is selected when its option equals selected by ==. A
 * tap only reports the option through onSelect, so the caller must store it for the highlight to
 * move. The row scrolls sideways when the chips overflow.
 */
@Composable
private fun <T> ChoiceChips(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * The group and sort choices are remembered without keys. They last while this tab stays composed
 * and return to CAISSE and RECENTE after the tab is left. Sections are recomputed from the passed
 * sessions on every recomposition.
 */
@Composable
private fun SettingsCashReports(settings: AppSettings, agencySessions: List<CashSession>, operations: List<ExchangeOperation>, context: Context) {
    // Kept as a MutableState rather than a delegated var because the state object itself is handed
    // to SettingsSectionItem.
    val reportGroupState = remember { mutableStateOf(CashReportGroup.CAISSE) }
    var reportSort by remember { mutableStateOf(CashReportSort.RECENTE) }
    val sections = cashReportSections(agencySessions, reportGroupState.value, reportSort, settings)
    val sectionItem = SettingsSectionItem(sections, operations, settings, context, reportGroupState)
    LazyColumn(
        Modifier.fillMaxSize().testTag("cashReports"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header is the first lazy item, so the chips scroll away with the list. The empty
        // note appears under the chips when there are no sessions.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle(text(settings, "Rapports de caisse", "Cash reports"))
                ChoiceChips(CashReportGroup.entries, reportGroupState.value, { cashReportGroupLabel(it, settings) }) { reportGroupState.value = it }
                ChoiceChips(CashReportSort.entries, reportSort, { cashReportSortLabel(it, settings) }) { reportSort = it }
                if (sections.isEmpty()) Text(text(settings, "Aucune caisse pour cette agence.", "No cash session for this branch."))
            }
        }
        // Each section is keyed by its grouping key: the session id under CAISSE, otherwise a
        // date, week or month string. groupBy makes these keys distinct. Stable keys let the list
        // keep per-item state when the sort or the grouping changes.
        items(
            count = sections.size,
            key = ItemKeyLambda({ (it as CashReportSection).key }, sections),
            contentType = ItemContentTypeLambda(NullContentTypeLambda.INSTANCE, sections)
        ) { index ->
            val itemScope = this
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sectionItem(itemScope, index)
                // Grouped views also export the whole section as one report
                if (reportGroupState.value != CashReportGroup.CAISSE) {
                    Button(
                        onClick = SettingsShareGroupedReportAction(context, settings, sections[index], operations),
                        modifier = Modifier.fillMaxWidth()
                    ) { SettingsExportGroupedButtonLabel(settings)(this) }
                }
            }
        }
    }
}

/** One session inside a report section card (called by SettingsSectionCardContent). */
@Composable
internal fun SettingsSessionContent(settings: AppSettings, session: CashSession, ops: List<ExchangeOperation>, context: Context) {
    // SettingsCashReportContent returns a composable lambda, which is invoked at once so that its
    // content is emitted here.
    SettingsCashReportContent(settings, session, ops, context)()
}

/**
 * Shows one cash session: opening and closing amounts in the reference currency, totals per
 * currency, fund movements, and a share button whose action the caller supplies.
 */
@Composable
internal fun CashReportSessionContent(
    settings: AppSettings,
    session: CashSession,
    operations: List<ExchangeOperation>,
    onShare: () -> Unit,
) {
    val reference = settings.referenceCurrency
    // The totals per currency come from historyOperations, while the operation count below uses
    // operationsForSession. The two lists are built by separate functions.
    val history = historyOperations(operations, settings, session)
    // Currencies held at opening come first, then any that appear only in operations. distinct
    // keeps the first occurrence: opening [USD, EUR] with history [EUR, GBP] gives USD, EUR, GBP.
    val currencies = (session.openingPositions.map { it.currency } + history.map { it.currency }).distinct()
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(cashSessionTitle(settings, session), fontWeight = FontWeight.Bold, color = appearanceTextColor(Navy))
        // A session without a closing amount shows a dash in place of the closing value.
        Text(
            text(settings, "Ouverture : ", "Opening: ") + money(session.opening, reference) + " • " +
                text(settings, "Clôture : ", "Closing: ") + (session.closing?.let { money(it, reference) } ?: "—")
        )
        Text(text(settings, "Opérations : ", "Operations: ") + operationsForSession(session, operations).size)
        currencies.forEach { currency ->
            val summary = currencySummary(currency, history, session.openingPositions)
            Text(currency, fontWeight = FontWeight.SemiBold)
            Text(
                text(settings, "Achats : ", "Purchases: ") + money(summary.purchased, currency) + " (" + money(summary.purchaseValue, reference) + ") • " +
                    text(settings, "Ventes : ", "Sales: ") + money(summary.sold, currency) + " (" + money(summary.saleValue, reference) + ")",
                style = MaterialTheme.typography.bodySmall
            )
            // A profit below zero is coloured Red, and zero or above uses Green.
            Text(
                text(settings, "Bénéfice : ", "Profit: ") + money(summary.profit, reference) + " • " +
                    text(settings, "Position : ", "Position: ") + money(summary.position, currency),
                style = MaterialTheme.typography.bodySmall,
                color = appearanceTextColor(if (summary.profit < 0) Red else Green)
            )
        }
        if (session.fundContributions.isNotEmpty()) {
            Text(text(settings, "Apports", "Contributions"), fontWeight = FontWeight.SemiBold)
            // ContributionsNewestFirst sets the order. A blank currency falls back to the
            // reference currency. The note is added after a bullet only when it is not blank, so
            // an amount of 100 EUR with note "float" prints the money text followed by " • float".
            session.fundContributions.sortedWith(ContributionsNewestFirst()).forEach {
                Text(money(it.amount, it.currency.ifBlank { reference }) + if (it.note.isNotBlank()) " • " + it.note else "", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (session.fundWithdrawals.isNotEmpty()) {
            Text(text(settings, "Retraits", "Withdrawals"), fontWeight = FontWeight.SemiBold)
            // Uses the same line format as the contributions, with WithdrawalsNewestFirst setting
            // the order.
            session.fundWithdrawals.sortedWith(WithdrawalsNewestFirst()).forEach {
                Text(money(it.amount, it.currency.ifBlank { reference }) + if (it.note.isNotBlank()) " • " + it.note else "", style = MaterialTheme.typography.bodySmall)
            }
        }
        Button(onClick = onShare, modifier = Modifier.fillMaxWidth()) { Text(text(settings, "Partager le rapport", "Share report")) }
    }
}

@Composable
private fun SettingsSecurity(settings: AppSettings, credentials: Credentials, onCredentialsChange: (Credentials) -> Unit) {
    // The login is keyed on the stored login, so the field resets when the saved credentials
    // change. The password field is never prefilled.
    var login by remember(credentials.login) { mutableStateOf(credentials.login) }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    SectionTitle(text(settings, "Identifiants administrateur", "Administrator credentials"))
    OutlinedTextField(
        login, { login = it }, label = { Text(text(settings, "Identifiant", "Login")) }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("newLogin")
    )
    OutlinedTextField(
        password, { password = it }, label = { Text(text(settings, "Nouveau mot de passe", "New password")) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().testTag("newPassword")
    )
    // Both fields must be non-blank. The login is trimmed, but the password is passed as typed.
    // After a save only the password is cleared, and the message stays until the next tap.
    Button(
        onClick = {
            message = if (login.isBlank() || password.isBlank()) {
                text(settings, "L’identifiant et le mot de passe ne peuvent pas être vides.", "The login and password cannot be empty.")
            } else {
                onCredentialsChange(Credentials(login.trim(), password))
                password = ""
                text(settings, "Identifiants enregistrés.", "Credentials saved.")
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(text(settings, "Enregistrer", "Save")) }
    if (message.isNotBlank()) Text(message)
}

@Composable
private fun SettingsInformations(
    settingsState: MutableState<AppSettings>,
    agencySettings: AppSettings,
    onAgencySettingsChange: (AppSettings) -> Unit
) {
    val settings = settingsState.value
    // Each draft is remembered against its stored value. A change to that value from outside
    // resets the draft, while unsaved edits survive ordinary recompositions.
    var name by remember(agencySettings.officeName) { mutableStateOf(agencySettings.officeName) }
    var address by remember(agencySettings.officeAddress) { mutableStateOf(agencySettings.officeAddress) }
    var phone by remember(agencySettings.officePhone) { mutableStateOf(agencySettings.officePhone) }
    var countryCode by remember(settings.officePhoneCountry) { mutableStateOf(settings.officePhoneCountry) }
    var reference by remember(settings.referenceCurrency) { mutableStateOf(settings.referenceCurrency) }
    var countryMenu by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // country and phoneMessage are recomputed on every keystroke or country pick, so the error
    // text and the field's error state follow the draft live. A non-empty phoneMessage means the
    // number is rejected.
    val country = phoneCountry(countryCode)
    val phoneMessage = phoneValidationMessage(country.code, phone)
    fun countryText(option: PhoneCountry) = countryFlag(option.code) + " " + localizedCountryName(option, isEnglish(settings)) + " " + option.dial

    SectionTitle(text(settings, "Informations du bureau", "Office information"))
    OutlinedTextField(
        name, { name = it }, label = { Text(text(settings, "Nom du bureau", "Office name")) }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("officeName")
    )
    OutlinedTextField(
        address, { address = it }, label = { Text(text(settings, "Adresse", "Address")) }, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("officeAddress")
    )
    Text(text(settings, "Pays du téléphone", "Phone country"), style = MaterialTheme.typography.bodySmall)
    // The Box anchors the DropdownMenu under the button. The menu height is capped at 360dp so a
    // long country list scrolls inside it.
    Box {
        OutlinedButton(onClick = { countryMenu = true }, modifier = Modifier.fillMaxWidth().testTag("phoneCountry")) { Text(countryText(country)) }
        DropdownMenu(expanded = countryMenu, onDismissRequest = { countryMenu = false }, modifier = Modifier.heightIn(max = 360.dp)) {
            phoneCountries().forEach { option ->
                DropdownMenuItem(
                    text = { Text(countryText(option)) },
                    onClick = {
                        countryCode = option.code
                        countryMenu = false
                    }
                )
            }
        }
    }
    OutlinedTextField(
        phone, { phone = it }, label = { Text(text(settings, "Téléphone", "Phone")) }, singleLine = true,
        isError = phoneMessage.isNotEmpty(),
        modifier = Modifier.fillMaxWidth().testTag("officePhone")
    )
    if (phoneMessage.isNotEmpty()) Text(phoneMessage, color = Red, style = MaterialTheme.typography.bodySmall)
    // Input is upper-cased as it is typed. Suggestions come from knownCurrencies, seeded with the
    // current reference currency.
    CurrencyInput(
        settings, text(settings, "Devise de référence", "Reference currency"), reference, { reference = it.uppercase() },
        knownCurrencies(listOf(settings.referenceCurrency))
    )
    // Saving is refused while phoneMessage is non-empty. Otherwise the new settings are
    // settingsState.value with the five office fields replaced and trimmed, handed to
    // onAgencySettingsChange; this composable never writes settingsState itself. A blank reference
    // keeps the current one: " usd " becomes USD, while "  " keeps the old value.
    Button(
        onClick = {
            message = if (phoneMessage.isNotEmpty()) {
                text(settings, "Numéro de téléphone invalide : corrigez-le avant d’enregistrer.", "Invalid phone number: correct it before saving.")
            } else {
                onAgencySettingsChange(
                    settingsState.value.copy(
                        officeName = name.trim(),
                        officeAddress = address.trim(),
                        officePhone = phone.trim(),
                        officePhoneCountry = country.code,
                        referenceCurrency = reference.trim().uppercase().ifBlank { settingsState.value.referenceCurrency },
                    )
                )
                text(settings, "Informations enregistrées.", "Information saved.")
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(text(settings, "Enregistrer", "Save")) }
    if (message.isNotBlank()) Text(message)
}

/** Trial or licence end, device id and activation; also the only screen once the trial is over. */
@Composable
internal fun LicenseSection(store: AppStore, settings: AppSettings, licenseState: MutableState<LicenseStatus>) {
    // The card reads licenseState on every recomposition, so a successful activation below redraws
    // it at once.
    val status = licenseState.value
    var code by remember { mutableStateOf("") }
    var plan by remember { mutableStateOf(LicensePlan.STANDARD) }
    // The plan and phone count start at STANDARD and 1 and reset when the card leaves composition.
    // The code field is not cleared after an activation.
    var devices by remember { mutableStateOf(1) }
    var message by remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(text(settings, "Licence", "Licence"))
            // expiresAt is used as both the licence end and the trial end. Which sentence is shown
            // depends only on isActivated.
            val end = licenseDate(status.expiresAt)
            if (status.isActivated) {
                Text(text(settings, "Licence jusqu’au $end", "Licence until $end"), fontWeight = FontWeight.Bold)
                // Only the non-null parts among the plan label, phone count and customer name are
                // joined with bullets. If all three are null, the line is empty.
                Text(
                    listOfNotNull(
                        status.plan?.label,
                        status.authorizedDevices?.let { text(settings, "Téléphones : $it", "Phones: $it") },
                        status.customerName?.let { text(settings, "Client : $it", "Customer: $it") }
                    ).joinToString(" • ")
                )
            } else {
                Text(text(settings, "Essai jusqu’au $end", "Trial until $end"), fontWeight = FontWeight.Bold)
            }
            // canUse is checked separately from isActivated, so the warning can appear under
            // either heading.
            if (!status.canUse) {
                Text(text(settings, "La période d’essai est terminée : activez une licence pour continuer.", "The trial is over: activate a licence to continue."), color = Red)
            }
            Text(text(settings, "Identifiant de l’appareil : ", "Device id: ") + status.deviceId, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                code, { code = it }, label = { Text(text(settings, "Code de licence", "Licence code")) }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("licenseCode")
            )
            Text(text(settings, "Offre", "Plan"), style = MaterialTheme.typography.bodySmall)
            ChoiceChips(LicensePlan.entries, plan, { it.label }) { plan = it }
            Text(text(settings, "Nombre de téléphones", "Number of phones"), style = MaterialTheme.typography.bodySmall)
            ChoiceChips((1..5).toList(), devices, { it.toString() }) { devices = it }
            // On success, the returned status replaces licenseState, which redraws this card and
            // anything else that reads it. On failure, the exception's message is shown, or a
            // fixed fallback when the message is null.
            Button(
                onClick = {
                    store.activateLicense(code, plan, devices)
                        .onSuccess {
                            licenseState.value = it
                            message = text(settings, "Licence activée.", "Licence activated.")
                        }
                        .onFailure { message = it.message ?: text(settings, "Activation impossible.", "Activation failed.") }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(text(settings, "Activer", "Activate")) }
            if (message.isNotBlank()) Text(message)
        }
    }
}

/**
 * Language, style and palette pickers that save on every tap; there is no separate save button.
 */
@Composable
private fun SettingsAppearance(store: AppStore, settingsState: MutableState<AppSettings>) {
    val settings = settingsState.value
    // Style and palette pass through the normalizers before saving, so the store and settingsState
    // both receive the normalized values. The store is written first, then the state that drives
    // recomposition.
    fun save(next: AppSettings) {
        val normalized = next.copy(
            appearanceStyle = normalizeAppearanceStyle(next.appearanceStyle),
            colorPalette = normalizeColorPalette(next.colorPalette)
        )
        store.saveSettings(normalized)
        settingsState.value = normalized
    }
    SectionTitle(text(settings, "Langue", "Language"))
    // The selected chip is compared with settings.language as stored, so a language other than fr
    // or en leaves no chip selected.
    ChoiceChips(listOf("fr", "en"), settings.language, { if (it == "fr") "Français" else "English" }) { save(settings.copy(language = it)) }
    SectionTitle(text(settings, "Style", "Style"))
    // The highlight uses the normalized style so it matches what save would store. Any option
    // other than flat or dark is labelled Gradient.
    ChoiceChips(APPEARANCE_STYLES, normalizeAppearanceStyle(settings.appearanceStyle), {
        when (it) {
            "flat" -> text(settings, "Uni", "Flat")
            "dark" -> text(settings, "Sombre", "Dark")
            else -> text(settings, "Dégradé", "Gradient")
        }
    }) { save(settings.copy(appearanceStyle = it)) }
    SectionTitle(text(settings, "Couleurs", "Colours"))
    // Palettes follow the same pattern: any option other than green or violet is labelled Blue.
    ChoiceChips(COLOR_PALETTES, normalizeColorPalette(settings.colorPalette), {
        when (it) {
            "green" -> text(settings, "Vert", "Green")
            "violet" -> text(settings, "Violet", "Violet")
            else -> text(settings, "Bleu", "Blue")
        }
    }) { save(settings.copy(colorPalette = it)) }
}

/**
 * Export shares a JSON backup built by store.createBackup from the lists passed in. Restore hands
 * the pasted text to the caller.
 */
@Composable
private fun SettingsBackup(
    store: AppStore,
    settings: AppSettings,
    context: Context,
    operations: List<ExchangeOperation>,
    sessions: List<CashSession>,
    agencies: List<Agency>,
    users: List<AppUser>,
    complianceReviews: List<ComplianceReview>,
    onRestoreBackup: (String) -> String,
) {
    var restoreText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    SectionTitle(text(settings, "Sauvegarde", "Backup"))
    // Export writes the backup to a fixed file in the cache directory, overwriting any earlier
    // export, then shares it through FileProvider. The authority string must match a provider
    // declared in the manifest, and that provider's paths must cover the cache directory, or
    // getUriForFile throws.
    Button(
        onClick = {
            val file = File(context.cacheDir, "gav-devises-sauvegarde.json")
            file.writeText(store.createBackup(settings, operations, sessions, agencies, users, complianceReviews))
            val uri = FileProvider.getUriForFile(context, "com.pelmenia.gestiondevises.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                // The file URI goes in EXTRA_STREAM with a JSON type.
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read that URI.
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, text(settings, "Exporter les données", "Export data")))
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text(text(settings, "Exporter les données", "Export data")) }
    OutlinedTextField(
        restoreText, { restoreText = it }, label = { Text(text(settings, "Données de sauvegarde à coller", "Backup data to paste")) },
        minLines = 3, maxLines = 6, modifier = Modifier.fillMaxWidth().testTag("restoreData")
    )
    // Restore is left entirely to onRestoreBackup, whose returned string becomes the message. The
    // pasted text stays in the field.
    Button(onClick = { message = onRestoreBackup(restoreText) }, modifier = Modifier.fillMaxWidth()) {
        Text(text(settings, "Restaurer", "Restore"))
    }
    if (message.isNotBlank()) Text(message)
}

/** Agencies, users and compliance reviews in one LazyColumn (no lazy list nested in a scrolling page). */
@Composable
private fun SettingsPro(
    settings: AppSettings,
    agencies: List<Agency>,
    users: List<AppUser>,
    reviews: List<ComplianceReview>,
    operations: List<ExchangeOperation>,
    isAdministrator: Boolean,
    onAgenciesChange: (List<Agency>) -> Unit,
    onUsersChange: (List<AppUser>) -> Unit,
) {
    // Form state lives here, outside the lazy items, so it survives scrolling.
    val agencyName = remember { mutableStateOf("") }
    val agencyAddress = remember { mutableStateOf("") }
    val agencyPhone = remember { mutableStateOf("") }
    val agencyMessage = remember { mutableStateOf("") }
    val userName = remember { mutableStateOf("") }
    val userLogin = remember { mutableStateOf("") }
    val userPassword = remember { mutableStateOf("") }
    val userRole = remember { mutableStateOf(UserRole.CAISSIER) }
    val userAgencyIds = remember { mutableStateOf(emptySet<String>()) }
    val userMessage = remember { mutableStateOf("") }
    // Item renderers are built on each composition from the current lists and callbacks, then
    // indexed by the lazy items below.
    val agencyCard = ProSettingsAgencyItemCard(agencies, settings, isAdministrator, onAgenciesChange, agencies)
    val userCard = ProSettingsUserItemCard(users, settings, isAdministrator, onUsersChange, users, agencies)
    val reviewCard = ProSettingsOperationItemCard(reviews, operations, settings)
    LazyColumn(
        Modifier.fillMaxSize().testTag("proList"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { SectionTitle(text(settings, "Agences", "Branches")) }
        // Keys are entity ids. LazyColumn needs every key to be unique across the whole list, so
        // agency, user and review ids must not repeat.
        items(
            count = agencies.size,
            key = ProSettingsAgencyItemsKey({ (it as Agency).id }, agencies),
            contentType = ProSettingsAgencyItemsType(ProSettingsAgencyItemsNullType, agencies),
            itemContent = { i -> agencyCard.invoke(this, i, currentComposer, 0) }
        )
        // The creation forms appear only for administrators. Their drafts live in the states
        // above, so they persist when a form scrolls out of view and back.
        if (isAdministrator) item {
            ProAgencyForm(settings, agencies, agencyName, agencyAddress, agencyPhone, agencyMessage, onAgenciesChange)
        }
        item { SectionTitle(text(settings, "Utilisateurs", "Users")) }
        items(
            count = users.size,
            key = ProSettingsUserItemsKey({ (it as AppUser).id }, users),
            contentType = ProSettingsUserItemsType(ProSettingsUserItemsNullType, users),
            itemContent = { i -> userCard.invoke(this, i, currentComposer, 0) }
        )
        if (isAdministrator) item {
            ProUserForm(settings, users, agencies, userName, userLogin, userPassword, userRole, userAgencyIds, userMessage, onUsersChange)
        }
        // The review header carries an empty note, unlike agencies and users, which show only a
        // title when their list is empty.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle(text(settings, "Contrôles de conformité", "Compliance reviews"))
                if (reviews.isEmpty()) Text(text(settings, "Aucun contrôle enregistré.", "No review recorded."))
            }
        }
        items(
            count = reviews.size,
            key = ProSettingsOperationItemsKey({ (it as ComplianceReview).id }, reviews),
            contentType = ProSettingsOperationItemsType(ProSettingsOperationItemsNullType, reviews),
            itemContent = { i -> reviewCard.invoke(this, i, currentComposer, 0) }
        )
    }
}

/**
 * An add-branch card whose drafts are owned by SettingsPro and passed in as MutableState, so they
 * outlive the lazy item.
 */
@Composable
private fun ProAgencyForm(
    settings: AppSettings,
    agencies: List<Agency>,
    name: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
    message: MutableState<String>,
    onAgenciesChange: (List<Agency>) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text(settings, "Nouvelle agence", "New branch"), fontWeight = FontWeight.Bold)
            OutlinedTextField(name.value, { name.value = it }, label = { Text(text(settings, "Nom", "Name")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("agencyName"))
            OutlinedTextField(address.value, { address.value = it }, label = { Text(text(settings, "Adresse", "Address")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("agencyAddress"))
            OutlinedTextField(phone.value, { phone.value = it }, label = { Text(text(settings, "Téléphone", "Phone")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("agencyPhone"))
            // The name is required, while the address and phone may be empty. Values are trimmed,
            // and the new Agency is appended to the list as passed in and handed to
            // onAgenciesChange. The three fields are cleared only on success.
            Button(
                onClick = {
                    message.value = if (name.value.isBlank()) {
                        text(settings, "Le nom de l’agence est obligatoire.", "The branch name is required.")
                    } else {
                        onAgenciesChange(agencies + Agency(name = name.value.trim(), address = address.value.trim(), phone = phone.value.trim()))
                        name.value = ""
                        address.value = ""
                        phone.value = ""
                        text(settings, "Agence ajoutée.", "Branch added.")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(text(settings, "Ajouter l’agence", "Add branch")) }
            if (message.value.isNotBlank()) Text(message.value)
        }
    }
}

/**
 * An add-user card with the same ownership of drafts as the agency form.
 */
@Composable
private fun ProUserForm(
    settings: AppSettings,
    users: List<AppUser>,
    agencies: List<Agency>,
    name: MutableState<String>,
    login: MutableState<String>,
    password: MutableState<String>,
    role: MutableState<UserRole>,
    agencyIds: MutableState<Set<String>>,
    message: MutableState<String>,
    onUsersChange: (List<AppUser>) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text(settings, "Nouvel utilisateur", "New user"), fontWeight = FontWeight.Bold)
            OutlinedTextField(name.value, { name.value = it }, label = { Text(text(settings, "Nom", "Name")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("userName"))
            OutlinedTextField(login.value, { login.value = it }, label = { Text(text(settings, "Identifiant", "Login")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("userLogin"))
            OutlinedTextField(
                password.value, { password.value = it }, label = { Text(text(settings, "Mot de passe", "Password")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().testTag("userPassword")
            )
            // The role keeps its value after an add, so the next user starts with the last chosen
            // role.
            ChoiceChips(UserRole.entries, role.value, { userRoleLabel(it, settings) }) { role.value = it }
            Text(text(settings, "Accès aux agences", "Branch access"), style = MaterialTheme.typography.bodySmall)
            // One checkbox per agency toggles that agency's id in the set. Adding an id that is
            // already present, or removing one that is absent, leaves the set unchanged.
            agencies.forEach { agency ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = agency.id in agencyIds.value,
                        onCheckedChange = { agencyIds.value = if (it) agencyIds.value + agency.id else agencyIds.value - agency.id },
                        modifier = Modifier.testTag("userAgency_" + agency.id)
                    )
                    Text(agency.name)
                }
            }
            // Checks run in order: required fields first, then an exact, case-sensitive match of
            // the trimmed login against existing users. With an existing login "ana", " ana " is
            // refused but "Ana" is accepted.
            Button(
                onClick = {
                    message.value = when {
                        name.value.isBlank() || login.value.isBlank() || password.value.isBlank() ->
                            text(settings, "Nom, identifiant et mot de passe sont obligatoires.", "Name, login and password are required.")
                        users.any { it.login == login.value.trim() } ->
                            text(settings, "Cet identifiant est déjà utilisé.", "This login is already used.")
                        else -> {
                            // Agency ids are rebuilt by walking the agency list. They therefore
                            // follow that list's order and drop any selected id whose agency is no
                            // longer listed. The password is passed as typed, without trimming.
                            onUsersChange(
                                users + AppUser(
                                    name = name.value.trim(),
                                    login = login.value.trim(),
                                    password = password.value,
                                    role = role.value,
                                    agencyIds = agencies.map { it.id }.filter { it in agencyIds.value }
                                )
                            )
                            name.value = ""
                            login.value = ""
                            password.value = ""
                            agencyIds.value = emptySet()
                            text(settings, "Utilisateur ajouté.", "User added.")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(text(settings, "Ajouter l’utilisateur", "Add user")) }
            if (message.value.isNotBlank()) Text(message.value)
        }
    }
}
