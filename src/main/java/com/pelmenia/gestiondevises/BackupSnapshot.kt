/*
 * Bundles settings, operations, sessions and the cash counter into one backup; agencies, users and
 * compliance reviews default to empty lists.
 */
package com.pelmenia.gestiondevises

data class BackupSnapshot(
    val settings: AppSettings,
    val operations: List<ExchangeOperation>,
    val sessions: List<CashSession>,
    val cashCounter: Int,
    val agencies: List<Agency> = emptyList(),
    val users: List<AppUser> = emptyList(),
    val complianceReviews: List<ComplianceReview> = emptyList()
)
