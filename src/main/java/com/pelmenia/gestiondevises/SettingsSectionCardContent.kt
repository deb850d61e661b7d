/*
 * Renders the body of one report section's card. Unless the grouping is CAISSE, it first shows a
 * header with the label, session and operation counts, purchase and sale totals, profit and a PDF
 * report button. Then it shows one surface per cash session. The operation subset and profit
 * arrive already computed, while the full ops list is passed on to the PDF options and to each
 * session's content. Reading reportGroup.value here makes the card recompose when the grouping
 * changes.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SettingsSectionCardContent(
    section: CashReportSection,
    settings: AppSettings,
    sectionOperations: List<ExchangeOperation>,
    totalProfit: Double,
    context: Context,
    ops: List<ExchangeOperation>,
    reportGroup: MutableState<CashReportGroup>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The section summary and its report button are only shown outside the CAISSE view.
        if (reportGroup.value != CashReportGroup.CAISSE) {
            Text(section.label, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium, color = appearanceTextColor(Navy))
            // Counts come from the section's sessions and the operations already matched to them,
            // not from the full ops list.
            Text(text(settings, "Caisses : ", "Cash sessions: ") + section.sessions.size + " • " + text(settings, "Opérations : ", "Operations: ") + sectionOperations.size, fontWeight = FontWeight.SemiBold)
            // Each total sums value() over operations of that type only, so operations of any
            // other type count in neither, and both are shown in the reference currency.
            Text(text(settings, "Achats : ", "Purchases: ") + money(sectionOperations.filter { it.type == OperationType.ACHAT }.sumOf { it.value() }, settings.referenceCurrency) + " • " + text(settings, "Ventes : ", "Sales: ") + money(sectionOperations.filter { it.type == OperationType.VENTE }.sumOf { it.value() }, settings.referenceCurrency))
            // Only a negative profit is shown in red; zero or more is green.
            Text(text(settings, "Bénéfice : ", "Profit: ") + money(totalProfit, settings.referenceCurrency), color = appearanceTextColor(if (totalProfit < 0) Red else Green), fontWeight = FontWeight.Bold)
            // Keyed on context, settings, section and ops, so the click handler is rebuilt only
            // when one of these changes.
            val showSectionReportPdf = remember(context, settings, section, ops) {
                {
                    showSettingsSectionReportPdfOptions(context, settings, section, ops)
                }
            }
            Button(
                onClick = showSectionReportPdf,
                modifier = Modifier.fillMaxWidth()
            ) { Text(text(settings, "Télécharger rapport PDF", "Download PDF report")) }
            HorizontalDivider()
        }
        section.sessions.forEach { session ->
            Surface(
                tonalElevation = if (reportGroup.value == CashReportGroup.CAISSE) 0.dp else 2.dp,
                shape = MaterialTheme.shapes.medium
            ) {
                SettingsSessionContent(settings, session, ops, context)
            }
        }
    }
}
