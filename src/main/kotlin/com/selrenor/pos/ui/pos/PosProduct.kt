package com.selrenor.pos.ui.pos

import com.selrenor.pos.api.ProductDto

data class PosProduct(
    val dto: ProductDto,
    val priceMinor: Long,   // price in minor units
    val ivaLabel: String    // IVA label
) {
    /**
     * Reads through to dto on each access rather than keeping a copy, so unit and name always
     * match the wrapped product.
     */
    val unit: String get() = dto.unit
    val name: String get() = dto.name
}
