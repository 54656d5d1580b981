/*
 * Serializable record of one sold variant line, with quantity and IVA rate held as strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Size and color default to null, so decoded input may leave them out.
 */
@Serializable
data class SaleLineDto(
    val variantId: Int,
    val variantSku: String,
    val productName: String,
    val size: String? = null,
    val color: String? = null,
    val unit: String,
    val quantity: String,
    val unitPrice: MoneyDto,
    val ivaRate: String,
    val lineTotal: MoneyDto,
)
