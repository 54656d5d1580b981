/*
 * Currency display data: code, flag, symbol and a Long rate.
 */
package com.selrenor.pos.ui.caja

internal data class CurrencyVM(
    val code: String,
    val flag: String,
    val symbol: String,
    val rateMinor: Long,
)
