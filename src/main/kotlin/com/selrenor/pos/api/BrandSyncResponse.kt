/*
 * Serializable sync result holding an applied flag and an optional brand, which defaults to null
 * when omitted.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class BrandSyncResponse(
    val applied: Boolean,
    val brand:   BrandDto? = null,
)
