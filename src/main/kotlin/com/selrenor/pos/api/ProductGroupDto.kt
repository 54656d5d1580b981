/*
 * Carries a product group's id, key and name as a kotlinx-serializable data class.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ProductGroupDto(
    val id: Int,
    val key: String,
    val name: String
)
