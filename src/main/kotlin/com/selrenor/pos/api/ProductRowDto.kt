package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** One row of the sales-by-product report: a variant's sold quantity and its PYG total. */
@Serializable
data class ProductRowDto(
    val productName: String,
    val variantSku: String,
    val category: String? = null,
    val quantity: String,
    val lineTotal: String,
)
