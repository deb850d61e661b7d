/*
 * User account with a random UUID id by default and agency ids defaulting to a single
 * AGENCE_PRINCIPALE entry.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

data class AppUser(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val login: String,
    val password: String,
    val role: UserRole,
    val agencyIds: List<String> = listOf("AGENCE_PRINCIPALE"),
    val enabled: Boolean = true
)
