/*
 * Renders one row of the operation history as an OperationCard, looked up by its index in items.
 * It finds the operation's own session, or currentSession when none matches, recomputes that
 * session's operations with historyOperations and passes them with its opening positions to the
 * card. Selection and the ticket to send are MutableState holders shared by all rows, so every
 * row's callbacks update the same set and slot.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class HistoryItemsContent(
    private val items: List<ExchangeOperation>,
    private val sessions: List<CashSession>,
    private val currentSession: CashSession?,
    private val operationsToShow: List<ExchangeOperation>,
    private val settings: AppSettings,
    private val onDelete: (ExchangeOperation) -> Unit,
    private val ops: List<ExchangeOperation>,
    private val selectedIdsState: MutableState<Set<String>>,
    private val ticketToSendState: MutableState<ExchangeOperation?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val operation = items[i]
        // Session de l'opération (fermée ou courante)
        val opSession = sessions.firstOrNull { it.id == operation.sessionId }
            ?: currentSession
        // With no session at all, the row falls back to operationsToShow and empty opening
        // positions.
        val sessionOps = opSession?.let { historyOperations(ops, settings, it) }
            ?: operationsToShow
        val openingPositions = opSession?.openingPositions.orEmpty()
        val isSelected = operation.id in selectedIdsState.value
        // Selecting any row switches every card into multi-select mode.
        val multiSelectActive = selectedIdsState.value.isNotEmpty()
        // Lambdas are remembered per operation and read the shared state when invoked, not when
        // created.
        val btnStartSelection = remember(operation) {
            {
                selectedIdsState.value = selectedIdsState.value + operation.id
            }
        }
        val btnToggleSelection = remember(operation) {
            {
                selectedIdsState.value = if (operation.id in selectedIdsState.value) {
                    selectedIdsState.value - operation.id
                } else {
                    selectedIdsState.value + operation.id
                }
            }
        }
        val btnSendTicketCustomer = remember(operation) {
            {
                ticketToSendState.value = operation
            }
        }

        OperationCard(
            operation,
            settings,
            sessionOps,
            openingPositions,
            isSelected,
            multiSelectActive,
            onDelete,
            btnStartSelection,
            btnToggleSelection,
            btnSendTicketCustomer
        )
    }
}
