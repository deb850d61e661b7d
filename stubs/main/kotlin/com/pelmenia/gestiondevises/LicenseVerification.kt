// Stand-in for the licence verification: the maker's verification key is not part of this code,
// so every code is refused and only the 14-day trial of AppStore.loadLicenseStatus applies.
package com.pelmenia.gestiondevises

fun verifyLicenseCode(code: String, deviceId: String): LicensePayload? = null
