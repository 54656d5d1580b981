package com.selrenor.pos.model

/**
 * Pardavimo eilutė, kurios suma skaičiuojama su [SaleMath].
 *
 * @param unit matavimo vienetas.
 * @param quantityMinor kiekis minor vienetais (šimtosiomis dalimis).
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
