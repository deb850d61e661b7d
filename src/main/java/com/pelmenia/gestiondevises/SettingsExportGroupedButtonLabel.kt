/*
 * Draws the grouped-report export button label, choosing between the French and English string
 * through text and the settings.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SettingsExportGroupedButtonLabel(
    private val settings: AppSettings
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text(
                settings,
                "Exporter le rapport groupé",
                "Export grouped report"
            )
        )
    }
}
