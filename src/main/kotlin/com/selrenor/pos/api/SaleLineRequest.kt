/*
 * Serializable sale line: integer variant id plus quantity carried as text.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleLineRequest(
    val variantId: Int,
    val quantity: String,
)
