/*
 * Serializable payload holding product and product-group lists, both required when decoding.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    val products: List<ProductDto>,
    val groups: List<ProductGroupDto>,
)
