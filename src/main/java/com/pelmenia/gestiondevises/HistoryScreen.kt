/*
 * Lists the exchange operations that belong to the given agency's cash sessions, newest first.
 * Operations can be deleted one at a time or as a selection, and a ticket can be sent for one.
 * Each deletion rewrites the shared operations state, saves the whole list through the store, then
 * prunes the selection, in that order. A ticket request is parked in a state value that a launched
 * effect consumes and clears. OperationCard draws one operation with its currency position and
 * reports long presses, taps, share and delete to its caller.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun HistoryScreen(
    settings: AppSettings,
    agencySettings: AppSettings,
    store: AppStore,
    sessionsState: MutableState<List<CashSession>>,
    operationsState: MutableState<List<ExchangeOperation>>,
    agencySessions: List<CashSession>,
) {
    val context = LocalContext.current
    // Ids picked for bulk deletion; an empty set means selection mode is off and the bulk bar is
    // hidden.
    val selectedIdsState = remember { mutableStateOf(setOf<String>()) }
    // Operation whose ticket must be sent; it is non-null only until the effect below picks it up.
    val ticketToSendState = remember { mutableStateOf<ExchangeOperation?>(null) }
    // Only the agency's sessions count, so operations of other agencies or with no session id are
    // dropped by the filter below.
    val sessionIds = agencySessions.map { it.id }.toSet()
    val ops = operationsState.value
    // Dates are ISO yyyy-MM-dd strings, so comparing the text orders them by day; operations of
    // the same day keep their list order.
    val items = ops.filter { it.sessionId in sessionIds }.sortedByDescending { it.date }
    // Reads operationsState.value when called rather than the ops snapshot of this composition.
    // The saved list is the whole new list. Removed ids also leave the selection so the counter on
    // the bulk button stays right.
    val delete = { removed: Set<String> ->
        operationsState.value = operationsState.value.filter { it.id !in removed }
        store.saveOperations(operationsState.value)
        selectedIdsState.value = selectedIdsState.value - removed
    }
    // The effect restarts whenever the pending operation changes. It clears the state before
    // sending, so the restart caused by null does nothing, and asking again later for the same
    // operation counts as a new change.
    LaunchedEffect(ticketToSendState.value) {
        ticketToSendState.value?.let {
            ticketToSendState.value = null
            sendOperationTicket(context, agencySettings, it)
        }
    }
    // Per-row renderer built each composition from the filtered list, all sessions, the agency's
    // first session with no closing time, the one-operation delete callback, every operation and
    // both state holders; the lazy list calls it with each index.
    val content = HistoryItemsContent(
        items, sessionsState.value, agencySessions.firstOrNull { it.closedAt == null }, items, settings,
        { operation: ExchangeOperation -> delete(setOf(operation.id)) }, ops, selectedIdsState, ticketToSendState
    )
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text(settings, "Historique", "History"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold, color = appearanceTextColor(Navy))
        if (items.isEmpty()) Text(text(settings, "Aucune opération.", "No operations."))
        if (selectedIdsState.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Removes the whole selection with a single state write and a single save.
                Button(onClick = { delete(selectedIdsState.value) }) {
                    Text(text(settings, "Supprimer la sélection", "Delete selection") + " (${selectedIdsState.value.size})")
                }
                // Cancel only empties the selection; no operation is removed.
                OutlinedButton(onClick = { selectedIdsState.value = emptySet() }) { Text(text(settings, "Annuler", "Cancel")) }
            }
        }
        @Suppress("UNCHECKED_CAST")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = items.size,
                // Null keys fall back to the position, as HistoryItemsDefaultKey intends.
                key = HistoryItemsKeyLookup(HistoryItemsDefaultKey, items) as (Int) -> Any,
                contentType = HistoryItemsContentTypeLookup(HistoryItemsDefaultKey, items),
                itemContent = { i -> content(this, i) }
            )
        }
    }
}

/** One history card; a long press starts selection and a tap toggles it while selection is active. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun OperationCard(
    operation: ExchangeOperation,
    settings: AppSettings,
    sessionOps: List<ExchangeOperation>,
    openingPositions: List<CashPosition>,
    isSelected: Boolean,
    multiSelectActive: Boolean,
    onDelete: (ExchangeOperation) -> Unit,
    onStartSelection: () -> Unit,
    onToggleSelection: () -> Unit,
    onSendTicket: () -> Unit,
) {
    // Position after all of sessionOps in this currency, not only up to this card: opening amount
    // plus purchases and contributions, minus sales and withdrawals.
    val position = currencySummary(operation.currency, sessionOps, openingPositions).position
    // Purchases are green; sales and every other type are navy.
    val color = if (operation.type == OperationType.ACHAT) Green else Navy
    // A long press always calls onStartSelection. A plain tap does something only while selection
    // is active. A selected card takes the primary container colour.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
        ),
        modifier = Modifier.fillMaxWidth().combinedClickable(
            onLongClick = onStartSelection,
            onClick = { if (multiSelectActive) onToggleSelection() }
        )
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    operationLabel(operation.type, settings) + " " + currencyFlag(operation.currency) + " " + operation.currency,
                    fontWeight = FontWeight.Bold, color = appearanceTextColor(color)
                )
                Text(
                    text(settings, "Montant : ", "Amount: ") + formatAmount(operation.amount) + " " + operation.currency +
                        " • " + text(settings, "Taux : ", "Rate: ") + operation.rate.formatProNumber()
                )
                // Value is amount times rate, labelled with the reference currency of the
                // settings.
                Text(text(settings, "Valeur : ", "Value: ") + money(operation.value(), settings.referenceCurrency), fontWeight = FontWeight.SemiBold)
                Text(
                    displayDate(operation.date) + " • " + text(settings, "Position ", "Position ") + operation.currency + " : " +
                        formatAmount(position),
                    style = MaterialTheme.typography.bodySmall
                )
                if (operation.note.isNotBlank()) Text(operation.note, style = MaterialTheme.typography.bodySmall)
            }
            // Share and delete are hidden during selection, so the card tap is the only action
            // left.
            if (!multiSelectActive) {
                IconButton(onClick = onSendTicket) { Icon(Icons.Default.Share, contentDescription = text(settings, "Envoyer le ticket", "Send the ticket")) }
                IconButton(onClick = { onDelete(operation) }) { Icon(Icons.Default.Delete, contentDescription = text(settings, "Supprimer", "Delete")) }
            }
        }
    }
}
