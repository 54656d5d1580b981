/*
 * Serializable brand record pairing a numeric id with a key and a display name.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class BrandDto(val id: Int, val key: String, val name: String)
