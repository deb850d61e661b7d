/*
 * Lists the compliance review states, each carrying a French display label.
 */
package com.pelmenia.gestiondevises

enum class ComplianceStatus(val label: String) {
    A_VERIFIER("À vérifier"),
    VALIDE("Vérifié"),
    ALERTE("Alerte"),
}
