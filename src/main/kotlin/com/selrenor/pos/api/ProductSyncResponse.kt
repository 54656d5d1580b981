/*
 * Serializable result pairing an applied flag with an optional product, null by default.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ProductSyncResponse(
    val applied: Boolean,
    val product: ProductDto? = null,
)
