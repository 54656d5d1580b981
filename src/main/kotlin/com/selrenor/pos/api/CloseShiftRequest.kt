/*
 * Serializable request carrying counted cash funds and two card amounts as strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Only destinationAccountId has a default, so it alone may be absent when decoding.
 */
@Serializable
data class CloseShiftRequest(
    val countedCash: List<ShiftFundDto>,
    val cardCreditPyg: String,
    val cardDebitPyg: String,
    val destinationAccountId: Int? = null,
)
