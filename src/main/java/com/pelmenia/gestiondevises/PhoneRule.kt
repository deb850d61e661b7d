package com.pelmenia.gestiondevises

/** Règles de validation par pays (préfixes valides + longueur locale sans le préfixe). */
internal data class PhoneRule(
    val length: Int,
    val prefixes: List<String> = emptyList(),
    val prefixLabel: String = "",          // ex: "01, 07 ou 05"
    val noLeadingZero: Boolean = false
)
