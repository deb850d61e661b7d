/*
 * Carries a license's customer name, device IDs, plan, device allowance and expiry timestamp.
 */
package com.pelmenia.gestiondevises

data class LicensePayload(
    val customerName: String,
    val deviceIds: List<String>,
    val plan: LicensePlan,
    val authorizedDevices: Int,
    val expiresAt: Long
)
