/*
 * Three sort choices, each carrying a French label string in label.
 */
package com.pelmenia.gestiondevises

enum class CashReportSort(val label: String) {
    RECENTE("Caisse la plus récente"),
    ANCIENNE("Caisse la plus ancienne"),
    NUMERO("Numéro de caisse")
}
