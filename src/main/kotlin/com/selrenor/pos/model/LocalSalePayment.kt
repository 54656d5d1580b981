package com.selrenor.pos.model

/** Pardavimo mokėjimo eilutė, suma minor vienetais. */
data class LocalSalePayment(
    val method: String,
    val currency: String,
    val amountMinor: Long,
    val rateUsed: Long,
) {
    /** Suma PYG, perskaičiuota kursu, padaugintu iš 10000. */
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
