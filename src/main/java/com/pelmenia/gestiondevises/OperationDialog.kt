/*
 * Compose dialogs for recording a buy or sell exchange operation, with an optional KYC/AML record
 * attached to it. AddOperationDialog keeps the form as remembered local state. On each
 * recomposition it derives the amount, rate, total and available position, and it allows saving
 * only when those checks pass; the built ExchangeOperation and the current draft then go to onSave
 * together. KycAmlDialog opens on top of it and returns a draft through its own onSave, and the
 * outer dialog holds that draft until the operation is saved or the draft is removed. EntryField
 * and CurrencyEntryField are the shared single-line inputs, and EntryField sends the keyboard
 * action either to a save callback or to focus movement.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * balances drives the sale limit, while positions supplies only the default sale currency and
 * suggestions; balances falls back to positions when omitted. typeLocked hides the chips and fixes
 * the type shown. onSave runs only when isValid holds, so callers always get a positive amount and
 * rate and a date that parsed.
 */
@Composable
fun AddOperationDialog(
    settings: AppSettings,
    all: List<ExchangeOperation>,
    positions: List<CashPosition> = emptyList(),
    balances: List<CashPosition> = positions,
    type: OperationType = OperationType.ACHAT,
    typeLocked: Boolean = false,
    withKyc: Boolean,
    onDismiss: () -> Unit,
    onSave: (ExchangeOperation, KycAmlDraft?) -> Unit,
) {
    // Keyed on type, so passing a different type resets the selection; chip taps change only this
    // local copy.
    var selectedType by remember(type) { mutableStateOf(type) }
    // Starts at today in dd/MM/yyyy, the same pattern that isDateValid and saveOperation parse
    // with; changing one pattern without the others would make dates fail or be misread.
    var date by remember { mutableStateOf(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))) }
    // Follows the type argument, not selectedType, so switching chips leaves it unchanged. For a
    // sale it takes the first position with a positive amount, e.g. [EUR 0.0, GBP 150.0] gives
    // GBP; with no such position, or for a purchase, it is USD.
    var currency by remember(type, positions) {
        mutableStateOf(
            if (type == OperationType.VENTE) {
                positions.firstOrNull { it.amount > 0.0 }?.currency ?: "USD"
            } else "USD"
        )
    }
    // Amount and rate stay as raw text so partial input such as "12." can be shown; parsing
    // happens below.
    var amountText by remember { mutableStateOf("") }
    var rateText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var kycDraft by remember { mutableStateOf<KycAmlDraft?>(null) }
    var showKycDialog by remember { mutableStateOf(false) }
    // Empty or unparseable text becomes 0.0, which fails isValid instead of throwing; a comma
    // decimal such as "1,5" does not parse and also gives 0.0.
    val amount = amountText.toDoubleOrNull() ?: 0.0
    val rate = rateText.toDoubleOrNull() ?: 0.0
    // Total in the reference currency: amount 200 at rate 10.5 gives 2100.0.
    val total = amount * rate
    val totalText = "${formatAmount(total)} ${settings.referenceCurrency}"
    // Shrink the total as its text grows so it stays on one line
    val totalFontSize = when {
        // Thresholds are checked from longest down and the first match wins, so an 18-character
        // text gets 17.sp and a 12-character one keeps 24.sp.
        totalText.length > 20 -> 14.sp
        totalText.length > 16 -> 17.sp
        totalText.length > 12 -> 20.sp
        else -> 24.sp
    }
    // Adds up every balance entry whose currency equals the typed code after uppercasing, so
    // several entries for one currency are summed. An unknown currency gives 0.0, and entries
    // stored in lowercase would not match.
    val availablePosition = balances
        .filter { it.currency == currency.uppercase() }
        .sumOf { it.amount }
    // Validity is decided by attempting the parse: any text the pattern rejects counts as invalid
    // rather than throwing.
    val isDateValid = runCatching {
        LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.isSuccess
    // Only sales are bounded, and selling exactly the position is allowed: with 150 available, 150
    // passes and 150.01 fails.
    val exceedsPosition = selectedType == OperationType.VENTE && amount > availablePosition
    // Shared by the confirm button's enabled flag and by saveOperation, so both save paths apply
    // the same checks.
    val isValid = amount > 0 && rate > 0 && currency.isNotBlank() && isDateValid && !exceedsPosition

    // Called from the confirm button and from the note field's Done action. The keyboard path is
    // never disabled, so the isValid check here is what blocks invalid saves. The date is
    // re-parsed from day-first text into ISO form, the currency is uppercased, the note is
    // trimmed, and kycDraft is passed as is, null when none was added.
    fun saveOperation() {
        if (isValid) onSave(
            ExchangeOperation(
                date = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy")).format(DateTimeFormatter.ISO_DATE),
                type = selectedType,
                currency = currency.uppercase(),
                amount = amount,
                rate = rate,
                note = note.trim()
            ),
            kycDraft
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { saveOperation() }, enabled = isValid) { Text(settings.text("Enregistrer", "Save")) } },
        modifier = Modifier.imePadding(),
        dismissButton = { TextButton(onClick = onDismiss) { Text(settings.text("Annuler", "Cancel")) } },
        title = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Icon and tint follow selectedType: the cart in green for a purchase, and the paid
            // icon in blue for any other type.
            Icon(
                imageVector = if (selectedType == OperationType.ACHAT) Icons.Default.AddShoppingCart else Icons.Default.Paid,
                contentDescription = null,
                tint = if (selectedType == OperationType.ACHAT) Green else Color(0xFF1565C0)
            )
            // The title names the operation type only when it is locked; otherwise it stays
            // generic because the chips can still change it.
            Text(
                if (typeLocked) {
                    if (selectedType == OperationType.ACHAT) {
                        settings.text("Nouvel achat", "New purchase")
                    } else {
                        settings.text("Nouvelle vente", "New sale")
                    }
                } else {
                    settings.text("Nouvelle opération", "New operation")
                }
            )
        } },
        text = { Column(
            modifier = Modifier
                .heightIn(max = 480.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A locked type is shown as a read-only tinted card; otherwise two chips let the user
            // switch between purchase and sale.
            if (typeLocked) {
                val typeColor = if (selectedType == OperationType.ACHAT) Green else Color(0xFF1565C0)
                Card(colors = CardDefaults.cardColors(containerColor = typeColor.copy(alpha = 0.12f))) {
                    Text(
                        operationLabel(selectedType, settings, compact = true),
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        color = typeColor,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // onClick only sets the type, so tapping an already selected chip keeps it
                    // selected and one type is always chosen.
                    FilterChip(
                        selected = selectedType == OperationType.ACHAT,
                        onClick = { selectedType = OperationType.ACHAT },
                        label = { Text(operationLabel(OperationType.ACHAT, settings), color = Green, fontWeight = FontWeight.Bold) }
                    )
                    FilterChip(
                        selected = selectedType == OperationType.VENTE,
                        onClick = { selectedType = OperationType.VENTE },
                        label = { Text(operationLabel(OperationType.VENTE, settings), color = Color(0xFF1565C0), fontWeight = FontWeight.Bold) }
                    )
                }
            }
            // The date is typed as free text on a plain keyboard; an error line below appears
            // while it fails to parse.
            EntryField(settings.text("Date (jj/mm/aaaa)", "Date (dd/mm/yyyy)"), date, { date = it }, KeyboardType.Text)
            // Suggestions combine currency codes from balances, positions and past operations
            // without removing duplicates here. Every change is uppercased before being stored.
            CurrencyEntryField(settings, currency, { currency = it.uppercase() }, (balances.map { it.currency } + positions.map { it.currency } + all.map { it.currency }))
            EntryField(settings.text("Montant", "Amount"), amountText, { amountText = it }, KeyboardType.Decimal)
            // The rate label changes with the type and always names the reference currency, since
            // the rate is the price of one unit in it.
            EntryField(
                label = if (selectedType == OperationType.ACHAT) {
                    settings.text("Taux d’achat (${settings.referenceCurrency})", "Purchase rate (${settings.referenceCurrency})")
                } else {
                    settings.text("Taux de vente (${settings.referenceCurrency})", "Sale rate (${settings.referenceCurrency})")
                },
                value = rateText,
                onValueChange = { rateText = it },
                keyboardType = KeyboardType.Decimal
            )
            // As the last field, its Done action saves directly instead of clearing focus.
            EntryField(settings.text("Note (facultative)", "Note (optional)"), note, { note = it }, KeyboardType.Text, imeAction = ImeAction.Done, onDone = { saveOperation() })
            // The KYC controls exist only when withKyc is set; the draft survives reopening, and
            // the button label switches between add and edit.
            if (withKyc) {
                Button(onClick = { showKycDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (kycDraft == null) settings.text("Ajouter KYC/AML", "Add KYC/AML")
                        else settings.text("Modifier KYC/AML", "Edit KYC/AML")
                    )
                }
                if (kycDraft != null) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(settings.text("Dossier KYC/AML ajouté", "KYC/AML record added"), color = Green, fontWeight = FontWeight.Bold)
                        // Removing the draft makes the next save pass null for the KYC record.
                        TextButton(onClick = { kycDraft = null }) { Text(settings.text("Retirer", "Remove")) }
                    }
                }
            }
            // The available position is shown only for sales and turns red once the amount exceeds
            // it.
            if (selectedType == OperationType.VENTE) {
                Text(
                    settings.text(
                        "Position disponible : ${formatAmount(availablePosition)} ${currency.uppercase()}",
                        "Available position: ${formatAmount(availablePosition)} ${currency.uppercase()}"
                    ),
                    color = if (exceedsPosition) Red else Color.Unspecified
                )
            }
            if (!isDateValid) Text(settings.text("La date doit être au format jj/mm/aaaa.", "Date must use dd/mm/yyyy."), color = Red)
            if (exceedsPosition) Text(settings.text("La vente dépasse la position disponible.", "Sale exceeds the available position."), color = Red)
            // softWrap false and maxLines 1, together with the shrinking font size, keep the total
            // on one line inside the weighted text.
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF2FA))) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Total =", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(totalText, modifier = Modifier.weight(1f), color = if (selectedType == OperationType.ACHAT) Green else Color(0xFF1565C0), fontSize = totalFontSize, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.End, softWrap = false, maxLines = 1)
                }
            }
        } }
    )
    // Opens on top of the operation dialog, prefilled from the current draft. Saving stores the
    // new draft and closes it; dismissing closes it and keeps the previous draft.
    if (showKycDialog) {
        KycAmlDialog(
            settings = settings,
            draft = kycDraft,
            onDismiss = { showKycDialog = false },
            onSave = {
                kycDraft = it
                showKycDialog = false
            }
        )
    }
}

/**
 * Creates or edits one draft. It allows saving only when the three required text fields are
 * non-blank; the checkboxes and notes are optional.
 */
@Composable
private fun KycAmlDialog(
    settings: AppSettings,
    draft: KycAmlDraft?,
    onDismiss: () -> Unit,
    onSave: (KycAmlDraft) -> Unit
) {
    // All fields are keyed on draft, so a different draft refills them; a null draft gives empty
    // text and unchecked boxes.
    var client by remember(draft) { mutableStateOf(draft?.clientReference.orEmpty()) }
    var documentType by remember(draft) { mutableStateOf(draft?.documentType.orEmpty()) }
    var documentReference by remember(draft) { mutableStateOf(draft?.documentReference.orEmpty()) }
    var pepCheck by remember(draft) { mutableStateOf(draft?.pepCheck ?: false) }
    var sanctionsCheck by remember(draft) { mutableStateOf(draft?.sanctionsCheck ?: false) }
    var notes by remember(draft) { mutableStateOf(draft?.notes.orEmpty()) }
    val isValid = client.isNotBlank() && documentType.isNotBlank() && documentReference.isNotBlank()
    // Rechecks isValid because the notes field's Done action calls this even while the Add button
    // is disabled; the saved text values are trimmed.
    fun saveKyc() {
        if (isValid) {
            onSave(
                KycAmlDraft(
                    clientReference = client.trim(),
                    documentType = documentType.trim(),
                    documentReference = documentReference.trim(),
                    pepCheck = pepCheck,
                    sanctionsCheck = sanctionsCheck,
                    notes = notes.trim()
                )
            )
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { saveKyc() }, enabled = isValid) { Text(settings.text("Ajouter", "Add")) } },
        modifier = Modifier.imePadding(),
        dismissButton = { TextButton(onClick = onDismiss) { Text(settings.text("Annuler", "Cancel")) } },
        title = { Text(settings.text("Ajouter KYC/AML", "Add KYC/AML")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    settings.text(
                        "Le dossier sera associé à cette opération et enregistré avec le statut « À vérifier ».",
                        "The record will be linked to this operation and saved with the “To review” status."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // An asterisk in the label marks each field that isValid requires.
                EntryField(settings.text("Client ou référence *", "Client or reference *"), client, { client = it }, KeyboardType.Text)
                EntryField(settings.text("Type de document *", "Document type *"), documentType, { documentType = it }, KeyboardType.Text)
                EntryField(settings.text("N° du document *", "Document number *"), documentReference, { documentReference = it }, KeyboardType.Text)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(checked = pepCheck, onCheckedChange = { pepCheck = it })
                    Text(settings.text("Contrôle personne politiquement exposée (PEP)", "Politically exposed person (PEP) check"))
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(checked = sanctionsCheck, onCheckedChange = { sanctionsCheck = it })
                    Text(settings.text("Contrôle des sanctions", "Sanctions check"))
                }
                // Done on the last field saves the record directly.
                EntryField(settings.text("Observations (facultatif)", "Notes (optional)"), notes, { notes = it }, KeyboardType.Text, imeAction = ImeAction.Done, onDone = { saveKyc() })
            }
        }
    )
}

/**
 * Next is the default action, so fields chain downward. When onDone is given, both Done and Next
 * call it; without it, Done clears focus and Next moves focus down.
 */
@Composable
private fun EntryField(label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType, imeAction: ImeAction = ImeAction.Next, onDone: (() -> Unit)? = null) {
    val focusManager = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { if (onDone != null) onDone() else focusManager.clearFocus() }, onNext = { if (onDone != null) onDone() else focusManager.moveFocus(FocusDirection.Down) }),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Wraps CurrencyInput and adds a green hint under it when the typed code is recognized.
 */
@Composable
private fun CurrencyEntryField(settings: AppSettings, currency: String, onCurrencyChange: (String) -> Unit, currencies: Collection<String>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CurrencyInput(settings, settings.text("Devise", "Currency"), currency, onCurrencyChange, currencies)
        // The length check runs first, so isRecognizedCurrency is only called with three-character
        // text.
        if (currency.length == 3 && isRecognizedCurrency(currency)) {
            Text(
                settings.text("Devise reconnue : ajoutée à la liste.", "Recognized currency: added to the list."),
                color = Green,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}
