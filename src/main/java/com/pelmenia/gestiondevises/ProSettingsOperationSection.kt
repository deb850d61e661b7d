/*
 * Renders a compliance summary for one exchange operation as text lines: a bold heading, the
 * client and document, the PEP and sanctions flags, and the review notes when present. The
 * operation may be null, and the heading then falls back to a generic label and an empty currency.
 * The visible wording is passed as French and English pairs to text with the given settings, and
 * the status wording comes from complianceStatusLabel.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ProSettingsOperationSection(
    operation: ExchangeOperation?,
    settings: AppSettings,
    review: ComplianceReview,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {

        // A null operation or a null type both take the elvis fallback. With a null operation, the
        // empty currency leaves two spaces between the label and the bullet.
        val operationName = operation?.type?.let { operationLabel(it, settings) }
            ?: text(settings, "Op\u00e9ration", "Operation")

        Text(
            text = operationName + " " + (operation?.currency ?: "") + " • " + complianceStatusLabel(review.status, settings),
            // Reviews in alert state are highlighted in red
            color = appearanceTextColor(if (review.status == ComplianceStatus.ALERTE) ProRed else Color.Black),
            fontWeight = FontWeight.Bold
        )

        val clientLabel = text(settings, "Client :", "Client:")
        // A blank client reference or document type is shown as "Not provided" or its French form,
        // never as an empty value.
        val clientValue = review.clientReference.ifBlank { text(settings, "Non renseign\u00e9", "Not provided") }

        val documentLabel = text(settings, "Document :", "Document:")
        val documentValue = review.documentType.ifBlank { text(settings, "Non renseign\u00e9", "Not provided") }

        Text(
            text = clientLabel + " " + clientValue + " | " + documentLabel + " " + documentValue,
            style = MaterialTheme.typography.bodySmall
        )

        // The French forms differ between the two flags because "contrôlées" agrees with the
        // plural feminine "sanctions".
        val pepStatus = if (review.pepCheck) {
            text(settings, "contr\u00f4l\u00e9", "checked")
        } else {
            text(settings, "non contr\u00f4l\u00e9", "not checked")
        }

        val sanctionsLabel = text(settings, "Sanctions :", "Sanctions:")
        val sanctionsStatus = if (review.sanctionsCheck) {
            text(settings, "contr\u00f4l\u00e9es", "checked")
        } else {
            text(settings, "non contr\u00f4l\u00e9es", "not checked")
        }

        // The "PEP:" prefix is the same in both languages, so it is not passed through text.
        Text(
            text = "PEP: " + pepStatus + " • " + sanctionsLabel + " " + sanctionsStatus,
            style = MaterialTheme.typography.bodySmall
        )

        // Notes get their own line only when they contain non-whitespace text.
        if (review.notes.isNotBlank()) {
            Text(
                text = review.notes,
                style = MaterialTheme.typography.bodySmall
            )
        }

    }
}
