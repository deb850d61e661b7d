/*
 * Holds the agency settings, any overdue session, the agency's sessions and four Compose flags, so
 * a screen can call requestCashMovement with just the operation type. The settings, overdue
 * session and session list are the values given at construction. The four MutableState objects are
 * shared with the creator, so any writes made through them reach its UI.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class RequestCashMovementAdapter(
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
