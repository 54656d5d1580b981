package com.selrenor.pos.model

/** A sale payment line, with the amount in minor units. */
data class LocalSalePayment(
    val method: String,
    val currency: String,
    val amountMinor: Long,
    val rateUsed: Long,
) {
    /** The amount in PYG, converted at the rate multiplied by 10000. */
    val amountPygMinor: Long
        get() =
            if (currency == "PYG") {
                // PYG amounts pass through without conversion, so rateUsed is not checked.
                amountMinor
            } else {
                // Throws if rateUsed is not positive.
                SaleMath.convertToPyg(amountMinor, rateUsed)
            }
}
