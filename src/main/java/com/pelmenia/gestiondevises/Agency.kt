/*
 * Agency record whose id defaults to a fresh random UUID string and which starts enabled.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

data class Agency(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val address: String = "",
    val phone: String = "",
    val enabled: Boolean = true
)
