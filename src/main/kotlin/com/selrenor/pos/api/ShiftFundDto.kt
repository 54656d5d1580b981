/*
 * One currency's amount within a shift, held as a string rather than a number.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ShiftFundDto(
    val currency: String,
    val amount: String
)
