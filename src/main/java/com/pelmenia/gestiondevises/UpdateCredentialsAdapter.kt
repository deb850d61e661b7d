/*
 * Binds the store and the credentials and users Compose states, so updateCredentials is called
 * with only the new credentials.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class UpdateCredentialsAdapter(
    private val store: AppStore,
    private val credentialsState: MutableState<Credentials>,
    private val usersState: MutableState<List<AppUser>>
) : (Credentials) -> Unit {
    override fun invoke(next: Credentials) {
        updateCredentials(
            store,
            credentialsState,
            usersState,
            next
        )
    }
}
