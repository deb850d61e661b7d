/*
 * Lets a caller restore a backup by passing only its content string and get back restoreBackup's
 * string result. The store and seven Compose states for settings, operations, sessions, agencies,
 * the active agency id, users and compliance reviews are shared with the caller.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class RestoreBackupAdapter(
    private val store: AppStore,
    private val settingsState: MutableState<AppSettings>,
    private val operationsState: MutableState<List<ExchangeOperation>>,
    private val sessionsState: MutableState<List<CashSession>>,
    private val agenciesState: MutableState<List<Agency>>,
    private val activeAgencyIdState: MutableState<String>,
    private val usersState: MutableState<List<AppUser>>,
    private val complianceReviewsState: MutableState<List<ComplianceReview>>
) : (String) -> String {
    /**
     * The content goes last, after every captured state, matching restoreBackup's parameter order.
     */
    override fun invoke(content: String): String = restoreBackup(
        store,
        settingsState,
        operationsState,
        sessionsState,
        agenciesState,
        activeAgencyIdState,
        usersState,
        complianceReviewsState,
        content
    )
}
