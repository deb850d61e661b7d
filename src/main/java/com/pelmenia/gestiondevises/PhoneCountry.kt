package com.pelmenia.gestiondevises

/** Pays supporté : code ISO, nom affiché, préfixe E.164, exemple formaté, devise locale. */
data class PhoneCountry(
    val code: String,       // ISO — ex: "ML"
    val name: String,       // affiché dans la liste
    val dial: String,       // préfixe E.164 — ex: "+223"
    val example: String,    // format local — ex: "01 234567"
    val currency: String    // devise suggérée
)
