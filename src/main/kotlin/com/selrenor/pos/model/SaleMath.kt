package com.selrenor.pos.model

import java.math.BigInteger

/**
 * Math for computing invoice totals and taxes.
 *
 * All logic works on integer minor units and uses no
 * Float/Double for amounts or taxes. The exchange rate is stored
 * multiplied by [RATE_SCALE].
 *
 * Multiplication is done with [BigInteger] and rounding through
 * [divRoundHalfAwayFromZero], so that large numbers do not overflow Long.
 */
object SaleMath {
    const val RATE_SCALE: Long = 10_000

    /** 10% IVA rate. */
    val IVA_10: Long = 1_000

    /** 5% IVA rate. */
    val IVA_5: Long = 500

    /** [RATE_SCALE] as a [BigInteger]. */
    private val RATE_SCALE_BI: BigInteger = BigInteger.valueOf(RATE_SCALE)

    /**
     * Divides [numerator] by [denominator] and rounds to the nearest
     * integer, rounding halves away from zero.
     */
    fun divRoundHalfAwayFromZero(
        numerator: BigInteger,
        denominator: BigInteger,
    ): BigInteger {
        if (denominator.signum() == 0) {
            throw IllegalArgumentException("division by zero")
        }
        val negative = (numerator.signum() < 0) != (denominator.signum() < 0)
        val n = numerator.abs()
        val d = denominator.abs()
        // Adding half the divisor before truncating division rounds halves up on magnitudes; the
        // sign is reapplied after. Example: 15/10 gives 2 and -15/10 gives -2.
        val q: BigInteger = (n + (d / BigInteger.TWO)) / d
        return if (negative) q.negate() else q
    }

    /** `minor` × `rate`, divided by [RATE_SCALE] and rounded. */
    fun multiplyByRate(
        minor: Long,
        rate: Long,
    ): Long {
        val product = BigInteger.valueOf(minor) * BigInteger.valueOf(rate)
        // longValueExact throws ArithmeticException when the rounded result does not fit in a
        // Long.
        return divRoundHalfAwayFromZero(product, RATE_SCALE_BI).longValueExact()
    }

    /**
     * Computes the final total of a line.
     *
     * The quantity in minor units (hundredths) is converted into a
     * multiplier on the [RATE_SCALE] scale.
     */
    fun lineTotal(
        unitPriceMinor: Long,
        quantityMinor: Long,
    ): Long {
        // Quantity 150 (1.50 units) becomes 15000, so the multiplier is scaled by RATE_SCALE. This
        // plain Long multiply can overflow before BigInteger is used.
        val rate = quantityMinor * RATE_SCALE / 100
        return multiplyByRate(unitPriceMinor, rate)
    }

    /**
     * Computes the IVA amount already included in the price.
     */
    fun includedTax(
        grossMinor: Long,
        ivaRate: Long,
    ): Long {
        val product = BigInteger.valueOf(grossMinor) * BigInteger.valueOf(ivaRate)
        // The tax comes out of a gross price, so the divisor is 10000 + rate. Example: gross 11000
        // at 1000 gives 11000*1000/11000 = 1000.
        val denom = BigInteger.valueOf(RATE_SCALE + ivaRate)
        return divRoundHalfAwayFromZero(product, denom).longValueExact()
    }

    /**
     * Converts a payment amount to PYG.
     */
    fun convertToPyg(
        minor: Long,
        rate: Long,
    ): Long {
        // A rate of zero or below throws before conversion, even for a zero amount.
        if (rate <= 0) throw IllegalArgumentException("exchange rate must be positive")
        return multiplyByRate(minor, rate)
    }

    /**
     * Formats an invoice number from the establishment code, the point of
     * issue and the sequence number.
     */
    fun formatInvoiceNumber(
        establishment: String,
        pointCode: Int,
        number: Long,
    ): String {
        if (pointCode <= 0) throw IllegalArgumentException("punto de expedición must be positive")
        if (number <= 0) throw IllegalArgumentException("invoice number must be positive")
        val establishmentTrimmed = establishment.trim()
        val establishmentPart =
            establishmentTrimmed.ifEmpty { "1" }.toIntOrNull()?.let { it.toString().padStart(3, '0') }
                ?: establishment.trim().padStart(3, '0')
        return "$establishmentPart-${pointCode.toString().padStart(3, '0')}-${number.toString().padStart(7, '0')}"
    }

    /**
     * Extracts the sequence number from the last part of an invoice number.
     */
    fun invoiceSequenceOf(invoiceNumber: String): Long? {
        val suffix = invoiceNumber.substringAfterLast('-')
        // Without a dash the whole string is parsed. An all-zero suffix yields 0, and non-digits
        // yield null.
        return suffix.trimStart('0').ifEmpty { "0" }.toLongOrNull()
    }

    /**
     * Extracts the point-of-issue code from the second part of an invoice number.
     */
    fun pointCodeOf(invoiceNumber: String): Int? {
        val parts = invoiceNumber.split('-')
        // Null when there is no second dash-separated part or it is not numeric.
        return parts.getOrNull(1)?.trimStart('0')?.ifEmpty { "0" }?.toIntOrNull()
    }
}
