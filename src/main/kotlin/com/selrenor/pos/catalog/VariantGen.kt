package com.selrenor.pos.catalog

import com.selrenor.pos.api.VariantDto

/**
 * Builds the variants of a product edited offline: one per size × color, or a single default
 * variant when the product has neither. Ids count down from [baseId], which is negative, so they
 * never collide with server ids and stay the same while the sizes and colors do.
 */
object VariantGen {
    /**
     * baseId must be negative so that baseId - i stays below every server id. The ids then depend
     * only on the order of sizes and colors.
     */
    fun build(sku: String, barcode: String?, sizes: List<String>, colors: List<String>, baseId: Int): List<VariantDto> {
        // Only the default variant carries the product barcode; generated combinations get none.
        if (sizes.isEmpty() && colors.isEmpty()) {
            return listOf(VariantDto(id = baseId, sku = sku, barcode = barcode, isDefault = true))
        }
        // A missing axis counts as one null value, so sizes alone or colors alone still combine.
        val combos = sizes.ifEmpty { listOf(null) }.flatMap { s -> colors.ifEmpty { listOf(null) }.map { c -> s to c } }
        // Sizes form the outer loop. For example, sku "X", sizes [S, M], colors [Red] and baseId
        // -100 give -100 "X-S-Red" and -101 "X-M-Red".
        return combos.mapIndexed { i, (size, color) ->
            VariantDto(
                id = baseId - i,
                sku = listOfNotNull(sku, size, color).joinToString("-"),
                size = size,
                color = color,
                isDefault = false,
            )
        }
    }
}
