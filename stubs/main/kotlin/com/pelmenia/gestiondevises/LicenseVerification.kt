package com.pelmenia.gestiondevises

/**
 * Stand-in for the licence verification: the maker's verification key is not part of this code,
 * so every code is refused and only the 14-day trial of AppStore.loadLicenseStatus applies.
 */
fun verifyLicenseCode(code: String, deviceId: String): LicensePayload? = null
