package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** A currency the branch accepts; exactly one is the base currency (PYG). */
@Serializable
data class CurrencyDto(
    val id: Int,
    val code: String,
    val symbol: String,
    val name: String,
    val flag: String,
    val displayDecimals: Int,
    val isBase: Boolean,
)
