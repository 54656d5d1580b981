package com.selrenor.pos.model

/**
 * Money and quantity are whole Long numbers, so totals avoid floating-point rounding; the scaled
 * division truncates toward zero.
 */
data class LocalSaleLine(
    val uuid: String,
    val productId: Int,
    val variantId: Int?,
    val sku: String,
    val name: String,
    val variantLabel: String?,
    /** Integer minor units. One display unit = 1000. */
    val quantityMinor: Long,
    val unitPriceMinor: Long,
    /** IVA percentage in whole points. */
    val ivaRate: Long,
) {
    /**
     * Quantity is scaled by 1000, so the division truncates. Example: price 10000 times quantity
     * 1500 gives 15000.
     */
    val lineTotalMinor: Long get() = unitPriceMinor * quantityMinor / 1000
}
