/*
 * Binds the store and the users Compose state, so replaceUsers can be called with only the new
 * user list.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class ReplaceUsersAdapter(
    private val store: AppStore,
    private val usersState: MutableState<List<AppUser>>
) : (List<AppUser>) -> Unit {
    override fun invoke(next: List<AppUser>) {
        replaceUsers(
            store,
            usersState,
            next
        )
    }
}
