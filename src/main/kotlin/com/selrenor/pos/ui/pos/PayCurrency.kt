package com.selrenor.pos.ui.pos

/**
 * rateMinor is the exchange rate held as a Long in minor units.
 */
data class PayCurrency(
    val code: String,
    val flag: String,
    val symbol: String,
    val rateMinor: Long,   // exchange rate in minor units
)
