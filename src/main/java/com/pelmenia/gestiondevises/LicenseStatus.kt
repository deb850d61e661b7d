/*
 * Tracks a device's trial end and optional activation, and checks them against the current clock.
 */
package com.pelmenia.gestiondevises

data class LicenseStatus(
    val deviceId: String,
    val trialEndsAt: Long,
    val customerName: String? = null,
    val activatedUntil: Long? = null,
    val plan: LicensePlan? = null,
    val authorizedDevices: Int? = null
) {
    val isActivated: Boolean
        get() = activatedUntil != null && System.currentTimeMillis() <= activatedUntil

    val canUse: Boolean
        get() = isActivated || System.currentTimeMillis() <= trialEndsAt

    /**
     * Activation expiry takes precedence whenever activatedUntil is set, even if it has already
     * passed.
     */
    val expiresAt: Long
        get() = activatedUntil ?: trialEndsAt
}
