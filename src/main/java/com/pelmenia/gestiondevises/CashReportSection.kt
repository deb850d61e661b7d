/*
 * Bundles a list of sessions with a key string and a label string.
 */
package com.pelmenia.gestiondevises

internal data class CashReportSection(
    val key: String,
    val label: String,
    val sessions: List<CashSession>
)
