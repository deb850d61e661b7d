/*
 * Binds the store and the agencies and active-agency-id Compose states, so a caller can hand the
 * new agency list to replaceAgencies with a single argument.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class ReplaceAgenciesAdapter(
    private val store: AppStore,
    private val agenciesState: MutableState<List<Agency>>,
    private val activeAgencyIdState: MutableState<String>
) : (List<Agency>) -> Unit {
    override fun invoke(next: List<Agency>) {
        replaceAgencies(
            store,
            agenciesState,
            activeAgencyIdState,
            next
        )
    }
}
