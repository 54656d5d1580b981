/*
 * Describes one stock movement and its lines, exchanged as serialized data through
 * kotlinx.serialization.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * The counterparty and reference fields default to null, so decoding accepts input that leaves
 * them out.
 */
@Serializable
data class MovementDto(
    val id: Int,
    val type: String,
    val branchId: Int,
    val counterpartyBranchId: Int? = null,
    val counterpartyLabel: String? = null,
    val reference: String? = null,
    val performedByName: String,
    val at: String,
    val totalQuantity: String,
    val lines: List<MovementLineDto>,
)
