/*
 * Pairs a variant with its product.
 */
package com.selrenor.pos.ui.movimiento

import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.VariantDto

/** Variant + the product it belongs to. */
data class ScanVariant(val variant: VariantDto, val product: ProductDto) {
    /**
     * Null or empty size and color are skipped, so size M with color Red gives "M · Red", while
     * size M alone gives "M".
     */
    val label: String
        get() = listOfNotNull(variant.size, variant.color).filter { it.isNotEmpty() }.joinToString(" · ")
}
