/*
 * Serializable product payload; price, ivaRate, sizes and colors all stay plain strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Only imagePath has a default, so decoding fails if any other field is missing.
 */
@Serializable
data class ProductWriteRequest(
    val name: String,
    val groupId: Int,
    val unit: String,
    val price: String,
    val ivaRate: String,
    val sku: String,
    val barcode: String,
    val sizes: String,
    val colors: String,
    val imagePath: String? = null,
)
