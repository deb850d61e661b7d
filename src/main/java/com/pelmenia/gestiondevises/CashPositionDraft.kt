/*
 * Editable position holding amount and rate as unparsed strings, with a random UUID id by default.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

internal data class CashPositionDraft(
    val id: String = UUID.randomUUID().toString(),
    val currency: String,
    val amount: String,
    val rate: String
)
