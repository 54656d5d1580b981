package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** Stock of one variant in the session's branch; the quantity is a decimal string. */
@Serializable
data class StockLevelDto(val variantId: Int, val quantity: String)
