/*
 * Lets a screen apply new agency settings with one argument by forwarding to updateAgencySettings.
 * The pro flag and active agency are values fixed at construction, while the settings, agencies
 * and active-id states and the store are shared with the caller.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class UpdateAgencySettingsAdapter(
    private val proEnabled: Boolean,
    private val settingsState: MutableState<AppSettings>,
    private val store: AppStore,
    private val agenciesState: MutableState<List<Agency>>,
    private val activeAgency: Agency?,
    private val activeAgencyIdState: MutableState<String>
) : (AppSettings) -> Unit {
    override fun invoke(next: AppSettings) {
        updateAgencySettings(
            proEnabled,
            settingsState,
            store,
            agenciesState,
            activeAgency,
            activeAgencyIdState,
            next
        )
    }
}
