/*
 * Enumerates the two license plans, each with a display label.
 */
package com.pelmenia.gestiondevises

enum class LicensePlan(val label: String) {
    STANDARD("Standard"),
    PRO("Pro")
}
