package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** One line of a registered stock movement; the quantity is a decimal string. */
@Serializable
data class MovementLineDto(
    val variantSku: String,
    val productName: String,
    val unit: String,
    val quantity: String,
)
