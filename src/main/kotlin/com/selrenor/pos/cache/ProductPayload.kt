package com.selrenor.pos.cache

import com.selrenor.pos.api.ProductWriteRequest
import kotlinx.serialization.Serializable

/**
 * Datos de una creación/actualización de producto. imageFile e imageType
 * describen la imagen adjunta, si la hay.
 */
@Serializable
data class ProductPayload(
    val request: ProductWriteRequest,
    val imageFile: String? = null,
    val imageType: String? = null,
)
