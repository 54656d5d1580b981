/*
 * Wraps one image path string so kotlinx.serialization can encode it.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ImageUploadResponse(val imagePath: String)
