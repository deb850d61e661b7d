/*
 * Renders one agency as a column of text lines: its name, its address and phone only when they are
 * not blank, and a status line whose color follows the enabled flag. For administrators, except on
 * the agency whose id is "AGENCE_PRINCIPALE", it adds a button that builds a new list with this
 * agency's enabled flag inverted and passes the whole list to onAgenciesChange. The card never
 * changes the list itself, so the caller must pass the current agencies and store what it
 * receives.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AgencyCardContent(
    agency: Agency,
    settings: AppSettings,
    isAdministrator: Boolean,
    onAgenciesChange: (List<Agency>) -> Unit,
    agencies: List<Agency>,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {

        Text(
            text = agency.name,
            fontWeight = FontWeight.Bold
        )

        // Blank values, whether empty or only whitespace, produce no line at all, so the card
        // shows no empty rows.
        if (agency.address.isNotBlank()) {
            Text(
                text = agency.address,
                style = MaterialTheme.typography.bodySmall
            )
        }

        if (agency.phone.isNotBlank()) {
            Text(
                text = agency.phone,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The same enabled flag chooses both the wording here and the green or gray color below,
        // so the two always agree.
        val statusLabel = if (agency.enabled) {
            text(settings, "Agence active", "Active branch")
        } else {
            text(settings, "Agence d\u00e9sactiv\u00e9e", "Disabled branch")
        }

        Text(
            text = statusLabel,
            color = appearanceTextColor(if (agency.enabled) ProGreen else Color.Gray),
            style = MaterialTheme.typography.bodySmall
        )

        // The main agency cannot be disabled
        if (isAdministrator && agency.id != "AGENCE_PRINCIPALE") {

            // Flips the enabled flag of this agency in the list
            val onToggle = remember(onAgenciesChange, agencies, agency) {
                {
                    // The remember keys make the lambda rebuild when the callback, the list or
                    // this agency changes, so a click never maps over an old list.
                    onAgenciesChange(
                        agencies.map {
                            // Matching is by id, and other entries pass through unchanged: for
                            // example, [A enabled, B disabled] clicked on A gives [A disabled, B
                            // disabled]. If no id matches, the callback still receives an equal
                            // list.
                            if (it.id == agency.id) it.copy(
                                enabled = !it.enabled
                            ) else it
                        }
                    )
                }
            }

            // The label names the opposite of the current state: "Disable" for an active agency,
            // "Enable" for a disabled one.
            val toggleLabel = if (agency.enabled) {
                text(settings, "D\u00e9sactiver", "Disable")
            } else {
                text(settings, "R\u00e9activer", "Enable")
            }

            // The button spans the card width and calls the remembered toggle directly on each
            // click.
            OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {

                Text(
                    text = toggleLabel
                )

            }
        }

    }
}
