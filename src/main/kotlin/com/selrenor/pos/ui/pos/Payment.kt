package com.selrenor.pos.ui.pos

/** A payment: method, currency and amounts in minor units. */
data class Payment(
    val method: String,
    val currency: String,
    val amountMinor: Long,
    val amountGsMinor: Long,
)
