/*
 * Binds an agency's settings, sessions and MutableState flags into a callback that takes only an
 * OperationType; invoking it passes them all, type last, to requestNewOperation. The flags go as
 * state holders, not current values, so that function can read and write them.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

class NewOperationRequest(
    private val agencySettings: AppSettings,
    private val overdueAgencySession: CashSession?,
    private val agencySessions: List<CashSession>,
    private val officeInformationRequired: MutableState<Boolean>,
    private val dailyClosingRequired: MutableState<Boolean>,
    private val addOperationType: MutableState<OperationType>,
    private val addDialog: MutableState<Boolean>,
    private val openingRequired: MutableState<Boolean>
) : (OperationType) -> Unit {
    override fun invoke(type: OperationType) = requestNewOperation(
        agencySettings,
        overdueAgencySession,
        agencySessions,
        officeInformationRequired,
        dailyClosingRequired,
        addOperationType,
        addDialog,
        openingRequired,
        type
    )
}
