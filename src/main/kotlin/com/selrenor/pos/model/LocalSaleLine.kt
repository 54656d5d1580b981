package com.selrenor.pos.model

/**
 * A sale line whose total is computed with [SaleMath].
 *
 * @param unit unit of measure.
 * @param quantityMinor quantity in minor units (hundredths).
 */
data class LocalSaleLine(
    val variantId: Int,
    val variantSku: String,
    val productName: String,
    val size: String?,
    val color: String?,
    val unit: String,
    val quantityMinor: Long,
    val unitPriceMinor: Long,
    val ivaRate: Long,
) {
    /**
     * Recomputed on every read, with price times quantity in hundredths. Example: 1000 × 250 gives
     * 2500.
     */
    val lineTotalMinor: Long
        get() = SaleMath.lineTotal(unitPriceMinor, quantityMinor)
}
