/*
 * Lets a screen call requestCashMovement with only an operation type, using settings, an optional
 * overdue session, the session list and four Compose flags supplied when the adapter is built. The
 * flag states are shared objects. The other arguments stay as captured, so a new adapter is needed
 * to pass newer values.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class RequestCashMovementAdapter2(
    private val agencySettings: AppSettings,
    private val overdueAgencySession: CashSession?,
    private val agencySessions: List<CashSession>,
    private val officeInformationRequiredState: MutableState<Boolean>,
    private val dailyClosingRequiredState: MutableState<Boolean>,
    private val quickCashMovementState: MutableState<OperationType?>,
    private val openingRequiredState: MutableState<Boolean>
) : (OperationType) -> Unit {
    override fun invoke(type: OperationType) {
        requestCashMovement(
            agencySettings,
            overdueAgencySession,
            agencySessions,
            officeInformationRequiredState,
            dailyClosingRequiredState,
            quickCashMovementState,
            openingRequiredState,
            type
        )
    }
}
