/*
 * Lets a screen call requestNewOperation with only an operation type. Settings, the optional
 * overdue session and the session list are fixed when the adapter is built. The shared
 * MutableState holders include the add-dialog flag and the pending operation type, so their values
 * are visible to whoever created them.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class RequestNewOperationAdapter(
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
