/*
 * Shows one user's name, their login with a role label, and the names of the agencies they can
 * access. For administrators it also adds a button that turns the user's enabled flag on or off.
 * The button builds a new user list and passes it to onUsersChange, so the caller stores the
 * change; the card itself keeps no state.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ProSettingsUserCard(
    user: AppUser,
    settings: AppSettings,
    isAdministrator: Boolean,
    users: List<AppUser>,
    agencies: List<Agency>,
    onUsersChange: (List<AppUser>) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(user.name, fontWeight = FontWeight.Bold)
        Text(
            "${user.login} • ${userRoleLabel(user.role, settings)}",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "${text(settings, "Accès :", "Access:")} ${
                user.agencyIds.mapNotNull { agencyId -> agencies.find { it.id == agencyId }?.name }
                    .joinToString()
                    .ifBlank { text(settings, "Aucune agence", "No branch") }
            }",
            style = MaterialTheme.typography.bodySmall
        )
        // The built-in administrator account cannot be disabled
        if (isAdministrator && user.id != "ADMIN") {
            OutlinedButton(
                onClick = {
                    onUsersChange(
                        users.map { candidate ->
                            if (candidate.id == user.id) candidate.copy(enabled = !candidate.enabled)
                            else candidate
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (user.enabled) text(settings, "Désactiver l’utilisateur", "Disable user")
                    else text(settings, "Réactiver l’utilisateur", "Enable user")
                )
            }
        }
    }
}
