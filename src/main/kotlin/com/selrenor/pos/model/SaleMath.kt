package com.selrenor.pos.model

import java.math.BigInteger

/**
 * Sąskaitų sumų ir mokesčių skaičiavimo matematika.
 *
 * Visa logika dirba su sveikaisiais minor vienetais ir nenaudoja
 * Float/Double sumoms ar mokesčiams. Keitimo kursas saugomas
 * padaugintas iš [RATE_SCALE].
 *
 * Daugyba atliekama su [BigInteger], o apvalinama per
 * [divRoundHalfAwayFromZero], kad dideli skaičiai neperpildytų Long.
 */
object SaleMath {
    const val RATE_SCALE: Long = 10_000

    /** 10% PVM tarifas. */
    val IVA_10: Long = 1_000

    /** 5% PVM tarifas. */
    val IVA_5: Long = 500

    /** [RATE_SCALE] kaip [BigInteger]. */
    private val RATE_SCALE_BI: BigInteger = BigInteger.valueOf(RATE_SCALE)

    /**
     * Padalina [numerator] iš [denominator] ir apvalina iki artimiausio
     * sveikojo skaičiaus, puses apvalinant tolyn nuo nulio.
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

    /** `minor` × `rate`, padalinta iš [RATE_SCALE] ir suapvalinta. */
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
     * Apskaičiuoja eilutės galutinę sumą.
     *
     * Kiekis minor vienetais (šimtosiomis dalimis) perskaičiuojamas į
     * [RATE_SCALE] mastelio daugiklį.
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
     * Apskaičiuoja į kainą jau įskaičiuotą PVM sumą.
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
     * Konvertuoja mokėjimo sumą į PYG.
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
     * Suformatuoja sąskaitos numerį iš įstaigos kodo, išdavimo taško ir
     * eilės numerio.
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
     * Ištraukia eilės numerį iš paskutinės sąskaitos numerio dalies.
     */
    fun invoiceSequenceOf(invoiceNumber: String): Long? {
        val suffix = invoiceNumber.substringAfterLast('-')
        // Without a dash the whole string is parsed. An all-zero suffix yields 0, and non-digits
        // yield null.
        return suffix.trimStart('0').ifEmpty { "0" }.toLongOrNull()
    }

    /**
     * Ištraukia išdavimo taško kodą iš antros sąskaitos numerio dalies.
     */
    fun pointCodeOf(invoiceNumber: String): Int? {
        val parts = invoiceNumber.split('-')
        // Null when there is no second dash-separated part or it is not numeric.
        return parts.getOrNull(1)?.trimStart('0')?.ifEmpty { "0" }?.toIntOrNull()
    }
}
