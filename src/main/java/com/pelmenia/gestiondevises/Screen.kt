/*
 * Lists the four main screens, each with its French display label.
 */
package com.pelmenia.gestiondevises

enum class Screen(val label: String) { DASHBOARD("Accueil"), HISTORY("Historique"), ANALYSIS("Analyse"), SETTINGS("Paramètres") }
