/*
 * Sort choices for analysis, each carrying a fixed French label string.
 */
package com.pelmenia.gestiondevises

enum class AnalysisSort(val label: String) {
    RECENTE("Caisse la plus récente"),
    DEVISE("Devise A à Z"),
    BENEFICE("Bénéfice décroissant"),
    ACHATS("Achats décroissants"),
    VENTES("Ventes décroissantes")
}
