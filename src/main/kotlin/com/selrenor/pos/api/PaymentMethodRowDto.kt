package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** One row of the sales-by-payment report: a method in one currency, with its PYG equivalent. */
@Serializable
data class PaymentMethodRowDto(
    val method: String,
    val currency: String,
    val count: Int,
    val amount: String,
    val amountPyg: String,
)
