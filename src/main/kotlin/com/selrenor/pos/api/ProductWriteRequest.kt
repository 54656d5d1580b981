/*
 * Holds product fields decoded by kotlinx.serialization, with price and ivaRate carried as text.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Missing keys fail decoding except brandId and imagePath, which default to null.
 */
@Serializable
data class ProductWriteRequest(
    val name: String,
    val groupId: Int,
    val brandId: Int? = null,
    val unit: String,
    val price: String,
    val ivaRate: String,
    val sku: String,
    val barcode: String,
    val sizes: String,
    val colors: String,
    val imagePath: String? = null,
)
