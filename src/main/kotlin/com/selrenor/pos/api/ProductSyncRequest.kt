/*
 * Holds one product record as a serializable payload; when decoding, a missing id, brandId,
 * imagePath or deleted falls back to null or false.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Price and ivaRate stay as strings, so any numeric parsing happens outside this class.
 */
@Serializable
data class ProductSyncRequest(
    val id: Int? = null,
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
    val modifiedAt: String,
    val deleted: Boolean = false
)
