package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * A catalog product with its sellable variants. Sizes and colors are the axes the variants were
 * generated from; the cache does not store them, so they default to empty.
 */
@Serializable
data class ProductDto(
    val id: Int,
    val sku: String,
    val barcode: String? = null,
    val name: String,
    val groupId: Int,
    val brandId: Int? = null,
    val unit: String,
    val price: MoneyDto,
    val ivaRate: String,
    val imagePath: String? = null,
    val sizes: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
    val variants: List<VariantDto> = emptyList(),
)
