/*
 * Holds the data types for exchange operations, KYC drafts and per-currency figures, and the
 * helpers the screens use to format amounts, dates and bilingual labels. currencySummary turns
 * operations and opening positions into bought, sold, position, weighted average cost and profit.
 * historyOperations adds a session's contributions and withdrawals as APPORT and RETRAIT
 * operations. sessionPositions feeds that merged list back into currencySummary, once per
 * currency. The JSON converters write snake_case keys; on reading, missing optional fields get
 * defaults, while missing required ones make getString or getDouble throw.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** One purchase or sale; date is ISO yyyy-MM-dd, rate is in the reference currency. */
data class ExchangeOperation(
    val id: String = UUID.randomUUID().toString(),
    val date: String,
    val type: OperationType,
    val currency: String,
    val amount: Double,
    val rate: Double,
    val note: String = "",
    val sessionId: String? = null,
) {
    /**
     * For example, 100 units at a rate of 10.5 give 1050 in the reference currency.
     */
    fun value(): Double = amount * rate
}

/** KYC/AML fields typed in the operation dialog, turned into a ComplianceReview on save. */
data class KycAmlDraft(
    val clientReference: String,
    val documentType: String,
    val documentReference: String,
    val pepCheck: Boolean,
    val sanctionsCheck: Boolean,
    val notes: String = "",
)

/** Figures of one currency in one cash session; values are in the reference currency. */
data class CurrencySummary(
    val purchased: Double,
    val purchaseValue: Double,
    val sold: Double,
    val saleValue: Double,
    val position: Double,
    val averageCost: Double,
    val profit: Double,
)

val Navy = Color(0xFF1B2A4A)
val Green = Color(0xFF137547)
val Red = Color(0xFFB3261E)
val ProGreen = Color(0xFF2E7D32)
val ProRed = Color(0xFFC62828)

/**
 * Any system language other than English falls back to French.
 */
fun systemLanguage(): String = if (Locale.getDefault().language == "en") "en" else "fr"
fun isEnglish(settings: AppSettings): Boolean = settings.language == "en"
/**
 * Every value of settings.language except "en", blank included, yields the French text.
 */
fun text(settings: AppSettings, fr: String, en: String): String = if (isEnglish(settings)) en else fr
/**
 * Both text functions take (AppSettings, String, String) on the JVM, so the extension needs its
 * own JVM name to avoid a signature clash.
 */
@JvmName("settingsText")
fun AppSettings.text(fr: String, en: String): String = text(this, fr, en)

val APPEARANCE_STYLES = listOf("gradient", "flat", "dark")
val COLOR_PALETTES = listOf("blue", "green", "violet")
/**
 * Unknown or blank values fall back to the first entry of each list.
 */
fun normalizeAppearanceStyle(style: String): String = style.takeIf { it in APPEARANCE_STYLES } ?: "gradient"
fun normalizeColorPalette(palette: String): String = palette.takeIf { it in COLOR_PALETTES } ?: "blue"

/** On a dark surface, dark text colours give way to the theme's readable one. */
@Composable
fun appearanceTextColor(color: Color): Color =
    if (MaterialTheme.colorScheme.surface.luminance() < 0.4f && color != Color.Unspecified && color.luminance() < 0.3f) {
        MaterialTheme.colorScheme.onSurface
    } else color

/** French grouping and two decimals: 1234.5 gives "1 234,50". */
fun formatAmount(value: Double): String = String.format(Locale.FRANCE, "%,.2f", value)

fun money(value: Double, currency: String): String = formatAmount(value) + " " + currency

/** Plain number without grouping, readable back with toDoubleOrNull: 600.5, 0.0015, 655.957. */
fun Double.formatProNumber(): String =
    java.math.BigDecimal(this).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Pads to at least four digits: 7 gives "0007", and 12345 stays as is.
 */
fun formatCashNumber(number: Int): String = number.toString().padStart(4, '0')

fun cashSessionTitle(settings: AppSettings, session: CashSession): String =
    text(settings, "Caisse N° ", "Cash N° ") + formatCashNumber(session.cashNumber) + " • " + displayDate(session.date)

/**
 * Text that is not an ISO date is shown unchanged instead of failing.
 */
fun displayDate(isoDate: String): String = runCatching {
    LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
}.getOrDefault(isoDate)

/**
 * The compact flag only lengthens the purchase and sale labels; contributions and withdrawals read
 * the same either way.
 */
fun operationLabel(type: OperationType, settings: AppSettings, compact: Boolean = false): String = when (type) {
    OperationType.ACHAT -> if (compact) text(settings, "Achat de devises", "Currency purchase") else text(settings, "Achat", "Purchase")
    OperationType.VENTE -> if (compact) text(settings, "Vente de devises", "Currency sale") else text(settings, "Vente", "Sale")
    OperationType.APPORT -> text(settings, "Apport", "Contribution")
    OperationType.RETRAIT -> text(settings, "Retrait", "Withdrawal")
}

/**
 * French text comes from the role's own label; only the English text is written here.
 */
fun userRoleLabel(role: UserRole, settings: AppSettings): String = when (role) {
    UserRole.ADMINISTRATEUR -> text(settings, role.label, "Administrator")
    UserRole.GERANT -> text(settings, role.label, "Manager")
    UserRole.CAISSIER -> text(settings, role.label, "Cashier")
    UserRole.LECTURE -> text(settings, role.label, "Read only")
}

fun complianceStatusLabel(status: ComplianceStatus, settings: AppSettings): String = when (status) {
    ComplianceStatus.A_VERIFIER -> text(settings, status.label, "To review")
    ComplianceStatus.VALIDE -> text(settings, status.label, "Verified")
    ComplianceStatus.ALERTE -> text(settings, status.label, "Alert")
}

/**
 * Joins the session id and currency with "|" into a single key per session and currency.
 */
fun keyOf(analysis: CashCurrencyAnalysis): String = analysis.session.id + "|" + analysis.currency

fun operationsForSession(session: CashSession, ops: List<ExchangeOperation>): List<ExchangeOperation> =
    ops.filter { it.sessionId == session.id }

/** The session's operations plus its contributions (APPORT) and withdrawals (RETRAIT), newest first. */
fun historyOperations(ops: List<ExchangeOperation>, settings: AppSettings, session: CashSession): List<ExchangeOperation> {
    // Converts with the device time zone, so a timestamp near midnight can land on different days
    // on devices set to different zones.
    fun isoDate(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    // Each contribution keeps its own id and is tied to this session; a blank currency is read as
    // the reference currency.
    val contributions = session.fundContributions.map {
        ExchangeOperation(it.id, isoDate(it.createdAt), OperationType.APPORT, it.currency.ifBlank { settings.referenceCurrency }, it.amount, it.rate, it.note, session.id)
    }
    val withdrawals = session.fundWithdrawals.map {
        ExchangeOperation(it.id, isoDate(it.createdAt), OperationType.RETRAIT, it.currency.ifBlank { settings.referenceCurrency }, it.amount, it.rate, it.note, session.id)
    }
    // The sort is stable, so within one day the order is session operations, then contributions,
    // then withdrawals.
    return (operationsForSession(session, ops) + contributions + withdrawals).sortedByDescending { it.date }
}

/**
 * Purchases and sales of one currency; the profit is what the sales brought over the weighted
 * average cost of the opening position and the purchases. Contributions add to the position,
 * withdrawals take from it.
 */
fun currencySummary(currency: String, ops: List<ExchangeOperation>, openingPositions: List<CashPosition>): CurrencySummary {
    // Worked example: 100 opening at 10 and 100 bought at 12 give a stock of 200 and an average
    // cost of 11. Selling 150 at 13 brings 1950, so profit is 1950 − 150 × 11 = 300 and position
    // is 50 before contributions and withdrawals.
    val mine = ops.filter { it.currency == currency }
    val opening = openingPositions.filter { it.currency == currency }
    val openingAmount = opening.sumOf { it.amount }
    val openingValue = opening.sumOf { it.amount * it.rate }
    val purchases = mine.filter { it.type == OperationType.ACHAT }
    val sales = mine.filter { it.type == OperationType.VENTE }
    val purchased = purchases.sumOf { it.amount }
    val purchaseValue = purchases.sumOf { it.value() }
    val sold = sales.sumOf { it.amount }
    val saleValue = sales.sumOf { it.value() }
    val stock = openingAmount + purchased
    // Contributions and withdrawals move the position but never the average cost. With no stock,
    // the cost is 0 and the whole sale value counts as profit.
    val averageCost = if (stock > 0) (openingValue + purchaseValue) / stock else 0.0
    val position = openingAmount + purchased - sold +
        mine.filter { it.type == OperationType.APPORT }.sumOf { it.amount } -
        mine.filter { it.type == OperationType.RETRAIT }.sumOf { it.amount }
    return CurrencySummary(purchased, purchaseValue, sold, saleValue, position, averageCost, saleValue - sold * averageCost)
}

/**
 * A missing array reads as an empty list; an element that is not an object makes getJSONObject
 * throw.
 */
private fun <T> JSONArray?.items(read: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else List(length()) { read(getJSONObject(it)) }

/**
 * isNull is true both for JSON null and for a missing key, so either one reads back as null.
 */
private fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name)

private fun CashPosition.toJson() = JSONObject().put("currency", currency).put("amount", amount).put("rate", rate)
/**
 * Positions written without a rate are read at 1.0.
 */
private fun JSONObject.toCashPosition() = CashPosition(getString("currency"), getDouble("amount"), optDouble("rate", 1.0))

/**
 * A null session id is written as JSON null so that optNullableString returns null on reading.
 */
fun ExchangeOperation.toJson(): JSONObject = JSONObject()
    .put("id", id).put("date", date).put("type", type.name).put("currency", currency)
    .put("amount", amount).put("rate", rate).put("note", note).put("session_id", sessionId ?: JSONObject.NULL)

/**
 * A blank or missing id gets a fresh UUID; an unknown type name makes valueOf throw.
 */
fun JSONObject.toExchangeOperation() = ExchangeOperation(
    id = optString("id").ifBlank { UUID.randomUUID().toString() },
    date = getString("date"),
    type = OperationType.valueOf(getString("type")),
    currency = getString("currency"),
    amount = getDouble("amount"),
    rate = getDouble("rate"),
    note = optString("note"),
    sessionId = optNullableString("session_id"),
)

/**
 * closing_positions is written as null rather than an empty array, so reading keeps "no closing
 * positions" apart from an empty list.
 */
fun CashSession.toJson(): JSONObject = JSONObject()
    .put("id", id).put("date", date).put("opening", opening).put("closing", closing ?: JSONObject.NULL)
    .put("opening_positions", JSONArray(openingPositions.map { it.toJson() }))
    .put("opened_at", openedAt).put("closed_at", closedAt ?: JSONObject.NULL)
    .put("cash_number", cashNumber).put("agency_id", agencyId)
    .put("closing_positions", closingPositions?.let { list -> JSONArray(list.map { it.toJson() }) } ?: JSONObject.NULL)
    .put("contributions", JSONArray(fundContributions.map {
        JSONObject().put("id", it.id).put("amount", it.amount).put("currency", it.currency).put("rate", it.rate).put("note", it.note).put("created_at", it.createdAt)
    }))
    .put("withdrawals", JSONArray(fundWithdrawals.map {
        JSONObject().put("id", it.id).put("amount", it.amount).put("currency", it.currency).put("rate", it.rate).put("note", it.note).put("created_at", it.createdAt)
    }))

/**
 * Missing opening, opening times and cash number read as 0. A missing agency id reads as the main
 * agency.
 */
fun JSONObject.toCashSession() = CashSession(
    id = getString("id"),
    date = getString("date"),
    opening = optDouble("opening", 0.0),
    closing = if (isNull("closing")) null else optDouble("closing"),
    openingPositions = optJSONArray("opening_positions").items { it.toCashPosition() },
    openedAt = optLong("opened_at", 0L),
    closedAt = if (isNull("closed_at")) null else optLong("closed_at"),
    cashNumber = optInt("cash_number", 0),
    agencyId = optString("agency_id", "AGENCE_PRINCIPALE"),
    closingPositions = optJSONArray("closing_positions")?.items { it.toCashPosition() },
    fundContributions = optJSONArray("contributions").items {
        // Contributions and withdrawals without a rate read at 1.0, and without a creation time at
        // 0.
        CashContribution(it.getString("id"), it.getDouble("amount"), it.optString("currency"), it.optDouble("rate", 1.0), it.optString("note"), it.optLong("created_at"))
    },
    fundWithdrawals = optJSONArray("withdrawals").items {
        CashWithdrawal(it.getString("id"), it.getDouble("amount"), it.optString("currency"), it.optDouble("rate", 1.0), it.optString("note"), it.optLong("created_at"))
    },
)

fun Agency.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("address", address).put("phone", phone).put("enabled", enabled)

fun JSONObject.toAgency() = Agency(getString("id"), getString("name"), optString("address"), optString("phone"), optBoolean("enabled", true))

fun AppUser.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("login", login).put("password", password).put("role", role.name)
    .put("agency_ids", JSONArray(agencyIds)).put("enabled", enabled)

/**
 * An unknown role reads as cashier, and a user with no agency list is placed in the main agency.
 */
fun JSONObject.toAppUser() = AppUser(
    id = getString("id"),
    name = optString("name"),
    login = getString("login"),
    password = getString("password"),
    role = runCatching { UserRole.valueOf(getString("role")) }.getOrDefault(UserRole.CAISSIER),
    agencyIds = optJSONArray("agency_ids")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOf("AGENCE_PRINCIPALE"),
    enabled = optBoolean("enabled", true),
)

fun ComplianceReview.toJson(): JSONObject = JSONObject()
    .put("id", id).put("operation_id", operationId).put("agency_id", agencyId).put("client_reference", clientReference)
    .put("document_type", documentType).put("document_reference", documentReference).put("status", status.name)
    .put("pep_check", pepCheck).put("sanctions_check", sanctionsCheck).put("notes", notes).put("reviewed_at", reviewedAt)

/**
 * An unknown status reads as A_VERIFIER so the review stays pending.
 */
fun JSONObject.toComplianceReview() = ComplianceReview(
    id = getString("id"),
    operationId = getString("operation_id"),
    agencyId = optString("agency_id", "AGENCE_PRINCIPALE"),
    clientReference = optString("client_reference"),
    documentType = optString("document_type"),
    documentReference = optString("document_reference"),
    status = runCatching { ComplianceStatus.valueOf(getString("status")) }.getOrDefault(ComplianceStatus.A_VERIFIER),
    pepCheck = optBoolean("pep_check"),
    sanctionsCheck = optBoolean("sanctions_check"),
    notes = optString("notes"),
    reviewedAt = optLong("reviewed_at", 0L),
)

/** Current holding of each currency of the session, valued at its average cost, sorted by currency. */
fun sessionPositions(session: CashSession, ops: List<ExchangeOperation>, settings: AppSettings): List<CashPosition> {
    // Currencies come from both the opening positions and the merged history, each counted once.
    val history = historyOperations(ops, settings, session)
    return (session.openingPositions.map { it.currency } + history.map { it.currency }).distinct().map { currency ->
        val summary = currencySummary(currency, history, session.openingPositions)
        // Uses the average cost when positive. Otherwise it takes the rate of the newest operation
        // in that currency, since history is sorted newest first. If there is none, the rate is
        // 1.0.
        val rate = summary.averageCost.takeIf { it > 0 } ?: history.firstOrNull { it.currency == currency }?.rate ?: 1.0
        CashPosition(currency, summary.position, rate)
    }.sortedWith(CashPositionCurrencyComparator())
}
