/*
 * Records the result of a compliance check on one operation: the client's document, the PEP and
 * sanctions flags, and the resulting status.
 */
package com.pelmenia.gestiondevises

import java.util.UUID

data class ComplianceReview(
    val id: String = UUID.randomUUID().toString(),
    val operationId: String,
    val agencyId: String,
    val clientReference: String,
    val documentType: String,
    val documentReference: String,
    val status: ComplianceStatus,
    val pepCheck: Boolean,
    val sanctionsCheck: Boolean,
    val notes: String = "",
    val reviewedAt: Long = System.currentTimeMillis(),
)
