/*
 * Enumerates the four kinds of currency operation the app distinguishes.
 */
package com.pelmenia.gestiondevises

enum class OperationType {
    ACHAT,
    VENTE,
    APPORT,
    RETRAIT
}
