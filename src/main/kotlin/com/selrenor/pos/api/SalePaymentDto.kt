/*
 * Serializable payment entry; every field, amounts and rate included, is a string.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class SalePaymentDto(
    val method: String,
    val currency: String,
    val amount: String,
    val rateUsed: String,
    val amountPyg: String,
)
