/*
 * Application settings with defaults: EUR reference currency, empty office name, address and
 * phone, phone country ML, and language taken from systemLanguage().
 */
package com.pelmenia.gestiondevises

data class AppSettings(
    val referenceCurrency: String = "EUR",
    val officeName: String = "",
    val officeAddress: String = "",
    val officePhone: String = "",
    val officePhoneCountry: String = "ML",
    val language: String = systemLanguage(),
    val appearanceStyle: String = "gradient",
    val colorPalette: String = "blue"
)
