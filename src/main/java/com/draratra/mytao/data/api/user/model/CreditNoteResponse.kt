package com.draratra.mytao.data.api.user.model

/**
 * Wraps the list of Credit entries in a single response object.
 */
data class CreditNoteResponse(
    val credits: List<Credit>
)
