package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** One line of a stock movement to register; the quantity is a decimal string. */
@Serializable
data class MovementLineRequest(val variantId: Int, val quantity: String)
