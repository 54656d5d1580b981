package com.selrenor.pos.ui.pos

/** Un pago: método, moneda y montos en minor units. */
data class Payment(
    val method: String,
    val currency: String,
    val amountMinor: Long,
    val amountGsMinor: Long,
)
