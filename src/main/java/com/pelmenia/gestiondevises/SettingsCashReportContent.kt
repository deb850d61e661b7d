/*
 * Shows the cash report for one session and wires its share action to build and share a PDF of
 * that session's operations.
 */
package com.pelmenia.gestiondevises

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsCashReportContent(
    private val settings: AppSettings,
    private val session: CashSession,
    private val ops: List<ExchangeOperation>,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // The share lambda is recreated only when context, settings, session or ops change.
        val onShare = remember(context, settings, session, ops) {
            {
                shareCashReportPdf(context, settings, session, ops)
            }
        }
        CashReportSessionContent(
            settings = settings,
            session = session,
            operations = ops,
            onShare = onShare
        )
    }
}
