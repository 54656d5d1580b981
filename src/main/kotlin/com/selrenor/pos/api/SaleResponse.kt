/*
 * Bundles a sale and its invoice preview into one serializable response.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleResponse(
    val sale: SaleDto,
    val invoice: InvoicePreviewDto,
)
