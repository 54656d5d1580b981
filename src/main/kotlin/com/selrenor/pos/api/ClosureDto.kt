/*
 * Serializable record of a shift closure: who closed it, expected versus counted PYG totals with
 * their difference, and its lines.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * The two nullable ids may be absent when decoding, defaulting to null; lines has no default, so
 * it is required.
 */
@Serializable
data class ClosureDto(
    val id: Int,
    val shiftId: Int,
    val cashierName: String,
    val closedByName: String,
    val closedAt: String,
    val expectedTotalPyg: String,
    val countedTotalPyg: String,
    val differencePyg: String,
    val destinationAccountId: Int? = null,
    val validatedBy: Int? = null,
    val lines: List<ClosureLineDto>
)
