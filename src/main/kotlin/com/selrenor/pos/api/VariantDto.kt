package com.selrenor.pos.api

import kotlinx.serialization.Serializable

// A single sellable unit. `barcode`, `size` and `color` are optional.
@Serializable
data class VariantDto(
    val id: Int,
    val sku: String,
    val barcode: String? = null,
    val size: String? = null,
    val color: String? = null,
    val isDefault: Boolean,
)
