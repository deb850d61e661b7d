/*
 * Click action that shares a grouped cash report PDF covering every session in the given section,
 * labelled with the section's label, over all supplied operations.
 */
package com.pelmenia.gestiondevises

import android.content.Context

internal class SettingsShareGroupedReportAction(
    private val context: Context,
    private val settings: AppSettings,
    private val section: CashReportSection,
    private val ops: List<ExchangeOperation>
) : () -> Unit {
    override fun invoke() {
        shareGroupedCashReportPdf(
            context = context,
            settings = settings,
            sessions = section.sessions,
            allOperations = ops,
            periodLabel = section.label
        )
    }
}
