package com.selrenor.pos.cache

import com.selrenor.pos.api.ProductWriteRequest
import kotlinx.serialization.Serializable

/**
 * Data of a product create/update. imageFile and imageType
 * describe the attached image, if any.
 */
@Serializable
data class ProductPayload(
    val request: ProductWriteRequest,
    val imageFile: String? = null,
    val imageType: String? = null,
)
