/*
 * Serializable movement payload: a type, an optional counterparty branch id or label, and its
 * lines.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class MovementRequest(
    val type: String,
    val counterpartyBranchId: Int? = null,
    val counterpartyLabel: String? = null,
    val lines: List<MovementLineRequest>
)
