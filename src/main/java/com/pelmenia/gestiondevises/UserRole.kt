/*
 * Lists the four user roles, each with its French display label.
 */
package com.pelmenia.gestiondevises

enum class UserRole(val label: String) { ADMINISTRATEUR("Administrateur"), GERANT("Gérant"), CAISSIER("Caissier"), LECTURE("Consultation") }
