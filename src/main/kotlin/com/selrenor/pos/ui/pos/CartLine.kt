package com.selrenor.pos.ui.pos

import com.selrenor.pos.api.VariantDto

/**
 * qty is mutable, so a line's quantity is changed in place rather than by copying the line.
 */
data class CartLine(
    val product: PosProduct,   // catalog (name, IVA)
    val variant: VariantDto,   // chosen variant
    var qty: Int
)
