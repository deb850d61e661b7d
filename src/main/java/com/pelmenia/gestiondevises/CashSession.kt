/*
 * Records a cash session: the opening amount and positions, with the closing values and closedAt
 * left null until the session is closed.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

/**
 * Defaults give each instance a random UUID id and its creation time as openedAt.
 */
data class CashSession(
    val id: String = UUID.randomUUID().toString(),
    val date: String,
    val opening: Double,
    val closing: Double? = null,
    val openingPositions: List<CashPosition> = emptyList(),
    val openedAt: Long = System.currentTimeMillis(),
    val closedAt: Long? = null,
    val cashNumber: Int = 0,
    val agencyId: String = "AGENCE_PRINCIPALE",
    val closingPositions: List<CashPosition>? = null,
    val fundContributions: List<CashContribution> = emptyList(),
    val fundWithdrawals: List<CashWithdrawal> = emptyList(),
)
