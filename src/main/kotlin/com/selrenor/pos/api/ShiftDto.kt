/*
 * Serializable record of a shift, nesting its per-currency fund amounts in the funds list.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * closedAt defaults to null, so decoding accepts input that leaves it out.
 */
@Serializable
data class ShiftDto(
    val id: Int,
    val branchId: Int,
    val cashierUserId: Int,
    val cashierName: String,
    val openedBy: Int,
    val openedByName: String,
    val openedAt: String,
    val closedAt: String? = null,
    val funds: List<ShiftFundDto>
)
