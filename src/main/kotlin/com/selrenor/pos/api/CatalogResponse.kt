/*
 * Serializable catalog payload of products and groups; brands decode as empty when absent.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CatalogResponse(
    val products: List<ProductDto>,
    val groups: List<ProductGroupDto>,
    val brands: List<BrandDto> = emptyList(),
)
