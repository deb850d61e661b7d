/*
 * Lists the five settings tabs, each with its French display label.
 */
package com.pelmenia.gestiondevises

enum class SettingsTab(val label: String) { CAISSE("Caisse"), SECURITE("Sécurité"), INFORMATIONS("Informations"), APPARENCE("Apparence"), PRO("Pro") }
