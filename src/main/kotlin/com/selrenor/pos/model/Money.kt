package com.selrenor.pos.model

import java.math.BigDecimal

/**
 * Fixed-point money math. All monetary values are minor units stored as Long:
 * amount_pyg is minor-units x100 and rates are scaled x10,000.
 * The conversion NEVER happens in floating point.
 *
 * Paraguay (PYG, es-PY): symbol "Gs.", dot thousands separator.
 * Foreign amounts keep 2 decimals with a comma decimal separator.
 */
object Money {
    /**
     * Minor units carry two decimal places, so 150000 Gs. is stored as 15000000.
     */
    const val MONEY_DECIMALS = 2
    /**
     * Rates keep four decimal places: 7300.5 is stored as 73005000.
     */
    const val RATE_DECIMALS = 4
    const val BASE_CURRENCY = "PYG"

    /** Converts a decimal string into a scaled Long without going through Double. */
    fun parseScaled(decimal: String, decimals: Int = MONEY_DECIMALS): Long =
        BigDecimal(decimal.trim())
            .movePointRight(decimals)
            .longValueExact()

    /** Inverse of [parseScaled]: 123450 (dec 2) -> "1234.50". */
    fun toDecimalString(minor: Long, decimals: Int = MONEY_DECIMALS): String {
        // movePointLeft shifts the decimal point exactly, with no rounding: 123450 becomes
        // 1234.50.
        val bd = BigDecimal.valueOf(minor).movePointLeft(decimals)
        val plain = bd.toPlainString()
        if (decimals <= 0) return plain
        val fraction = plain.substringAfter('.', "")
        // Pads a missing fraction so the result always shows [decimals] digits after the point.
        return if (fraction.isEmpty()) "$plain." + "0".repeat(decimals) else plain
    }

    /** Groups the digits of [value] in threes with dots: 150000 -> "150.000". */
    fun groupEsPy(value: Long): String {
        // The sign is dropped here and put back at the end, so only digits are grouped.
        val plain = Math.abs(value).toString()
        // Reversing lets the chunks start from the units digit: 1234567 reversed is "7654321",
        // which chunks into "765.432.1" and reverses to "1.234.567".
        return plain.reversed().chunked(3).joinToString(".").reversed()
            .let { if (value < 0) "-$it" else it }
    }

    /** Gs. formatting for PYG minor units (no decimals): 15000000 -> "Gs. 150.000". */
    fun gs(minorPyg: Long): String = "Gs. ${groupEsPy(minorPyg / 100)}"

    /**
     * Formatting in a currency's native unit with description/symbol:
     * native minor -> "USD 15,24" / "Gs. 700.000".
     * A zero fraction is left out.
     */
    fun formatNative(minor: Long, symbol: String, decimals: Int = MONEY_DECIMALS): String {
        val major = groupEsPy(minor / 100)
        if (decimals == 0) return "$symbol $major"
        // Uses abs so a negative amount gets a positive fraction: -1524 gives major "-15", dec 24,
        // and "USD -15,24".
        val dec = (Math.abs(minor) % 100).toInt()
        // Above -1 the major part is 0 and carries no sign, so -50 needs it put back: "USD -0,50".
        val sign = if (minor < 0 && minor / 100 == 0L) "-" else ""
        return if (dec == 0) "$symbol $major" else "$symbol $sign$major,${dec.toString().padStart(2, '0')}"
    }

    /**
     * Converts native minor units to PYG minor units with [SaleMath.multiplyByRate].
     * A non-positive rate yields 0.
     */
    fun convertToPyg(minor: Long, rate: Long): Long =
        if (rate <= 0) 0 else SaleMath.multiplyByRate(minor, rate)
}
