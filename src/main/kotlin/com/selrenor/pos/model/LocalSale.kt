/*
 * Computes the totals, included IVA, change and outstanding balance of a sale held in memory, and
 * checks whether it may be registered. Every amount is a Long in minor units, and every derived
 * value is a getter recomputed on each read from lines and payments; a credit sale reports zero
 * paid, change and remaining.
 */
package com.selrenor.pos.model

data class LocalSale(
    val lines: List<LocalSaleLine>,
    val payments: List<LocalSalePayment>,
    val condition: String,
) {
    val totalMinor: Long get() = lines.sumOf { it.lineTotalMinor }

    /** Gross amount of the lines taxed at [ivaRate]. */
    private fun grossFor(ivaRate: Long): Long =
        lines.filter { it.ivaRate == ivaRate }.sumOf { it.lineTotalMinor }

    /**
     * Lines at a rate other than IVA_10 or IVA_5 count toward totalMinor but toward neither IVA
     * figure.
     */
    val iva10Minor: Long get() = SaleMath.includedTax(grossFor(SaleMath.IVA_10), SaleMath.IVA_10)

    val iva5Minor: Long get() = SaleMath.includedTax(grossFor(SaleMath.IVA_5), SaleMath.IVA_5)

    val ivaTotalMinor: Long get() = iva10Minor + iva5Minor

    val paidPygMinor: Long get() = if (isCredit) 0L else payments.sumOf { it.amountPygMinor }

    val cardPygMinor: Long get() = payments.filter { it.method == "card" }.sumOf { it.amountPygMinor }

    val isCredit: Boolean get() = condition == "credit"

    /**
     * Example: total 50000 with 60000 paid in PYG gives change 10000 and remaining 0; with 30000
     * paid, change is 0 and remaining 20000.
     */
    val changeMinor: Long get() = if (isCredit) 0L else (paidPygMinor - totalMinor).coerceAtLeast(0L)

    val remainingMinor: Long get() = if (isCredit) 0L else (totalMinor - paidPygMinor).coerceAtLeast(0L)

    /** Reason the sale cannot be registered, or null if it is valid. */
    fun validate(): String? = when {
        // The first matching check is returned, so an empty cart reports only that even if its
        // payments are also invalid.
        lines.isEmpty() -> "empty cart"
        lines.any { it.quantityMinor <= 0L } -> "quantities must be positive"
        isCredit && payments.isNotEmpty() -> "credit sales cannot include payments"
        !isCredit && payments.isEmpty() -> "cash sales need at least one payment"
        !isCredit && payments.any { it.amountMinor <= 0L } -> "payment amounts must be positive"
        !isCredit && payments.any { it.method == "card" && it.currency != "PYG" } -> "card payments settle in Gs."
        // Converting a foreign amount needs its rate, so a missing one is refused before the sums.
        !isCredit && payments.any { it.currency != "PYG" && it.rateUsed <= 0L } -> "exchange rate must be positive"
        !isCredit && paidPygMinor < totalMinor -> "payments do not cover the total"
        // Card money may not exceed the total, so any change has to come from the other payments.
        !isCredit && cardPygMinor > totalMinor -> "card payments cannot exceed the total"
        else -> null
    }
}
