/*
 * Turns requestNewOperation into a one-argument callback over the operation type. The agency
 * settings, overdue session (null when there is none) and sessions are captured at construction.
 * Five MutableState holders are shared with the caller, so values written to them can drive the
 * add dialog and the required-step prompts.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class RequestNewOperationAdapter2(
    private val agencySettings: AppSettings,
    private val overdueAgencySession: CashSession?,
    private val agencySessions: List<CashSession>,
    private val officeInformationRequiredState: MutableState<Boolean>,
    private val dailyClosingRequiredState: MutableState<Boolean>,
    private val addOperationTypeState: MutableState<OperationType>,
    private val addDialogState: MutableState<Boolean>,
    private val openingRequiredState: MutableState<Boolean>
) : (OperationType) -> Unit {
    override fun invoke(type: OperationType) {
        requestNewOperation(
            agencySettings,
            overdueAgencySession,
            agencySessions,
            officeInformationRequiredState,
            dailyClosingRequiredState,
            addOperationTypeState,
            addDialogState,
            openingRequiredState,
            type
        )
    }
}
