/*
 * Lets a forgotten-password screen reset a password from just a username and a new password. The
 * store and the users, settings, current-credentials and remembered-credentials states are
 * captured when the adapter is built. Those states are shared, so updates made during the reset
 * are seen by their owner.
 */
package com.pelmenia.gestiondevises

import androidx.compose.runtime.MutableState

internal class ResetForgottenPasswordAdapter(
    private val store: AppStore,
    private val usersState: MutableState<List<AppUser>>,
    private val settingsState: MutableState<AppSettings>,
    private val credentialsState: MutableState<Credentials>,
    private val rememberedCredentialsState: MutableState<Credentials>
) : (String, String) -> String {
    /**
     * Returns resetForgottenPassword's string result unchanged; the username and new password are
     * forwarded in that order.
     */
    override fun invoke(username: String, newPassword: String): String = resetForgottenPassword(
        store,
        usersState,
        settingsState,
        credentialsState,
        rememberedCredentialsState,
        username,
        newPassword
    )
}
