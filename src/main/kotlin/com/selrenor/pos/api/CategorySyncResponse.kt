/*
 * Serializable category-sync result: an applied flag plus an optional category, null when omitted.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CategorySyncResponse(
    val applied: Boolean,
    val category: ProductGroupDto? = null,
)
