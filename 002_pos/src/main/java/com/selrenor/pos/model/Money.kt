package com.selrenor.pos.model

import java.math.BigDecimal
import java.math.BigInteger

/**
 * Monetary arithmetic helpers:
 *
 *  - moving between decimal strings and integer minor units;
 *  - rendering PYG as `Gs. 1.234.567` (ES-PY grouping);
 *  - rendering any currency with its symbol and native decimals;
 *  - converting a foreign scaled amount to the PYG base through `BigInteger`
 *    so the intermediate product cannot overflow a `Long`.
 */
object Money {
    /** Minor-unit exponent of money amounts. */
    const val MONEY_DECIMALS: Int = 2

    /** Fixed scale of every rate. */
    const val RATE_DECIMALS: Int = 4

    /** ISO-4217 code of the base currency. */
    const val BASE_CURRENCY = "PYG"

    /**
     * Parses a decimal string into minor units by multiplying by `10^decimals`
     * (no floats, no rounding; throws if the result is not an exact `Long`).
     */
    fun parseScaled(decimal: String, decimals: Int = MONEY_DECIMALS): Long =
        BigDecimal(decimal.trim()).movePointRight(decimals).longValueExact()

    /** Renders minor units back to a decimal string with [decimals] fractional digits. */
    fun toDecimalString(minor: Long, decimals: Int = MONEY_DECIMALS): String {
        // movePointLeft keeps the scale, e.g. 12345 with 2 decimals gives "123.45", and 5 gives
        // "0.05".
        val plain = BigDecimal.valueOf(minor).movePointLeft(decimals).toPlainString()
        // A negative scale leaves no point, e.g. 7 with 0 decimals prints "7"; this branch then
        // pads it, but only when decimals > 0.
        return if (decimals > 0 && !plain.contains('.')) {
            "$plain.${"0".repeat(decimals)}"
        } else {
            plain
        }
    }

    /** Formats a number with a `.` thousands separator (ES-PY grouping). */
    fun groupEsPy(value: Long): String {
        val sign = if (value < 0) "-" else ""
        // abs(Long.MIN_VALUE) is still negative, so that one value prints with a doubled minus
        // sign.
        val digits = kotlin.math.abs(value).toString()
        // Grouping from the right, e.g. 1234567 → "7654321" → "765.432.1" → "1.234.567".
        val reversed = digits.reversed().chunked(3).joinToString(".").reversed()
        return sign + reversed
    }

    /**
     * PYG minor units → display, e.g. `1234567_00` → `Gs. 1.234.567`.
     * The fractional part is dropped.
     */
    fun gs(minorPyg: Long): String = "Gs. ${groupEsPy(minorPyg / 100)}"

    /**
     * Renders minor units (two decimals) as `symbol integer[,ff]`: the integer part
     * is `minor / 100` with ES-PY grouping, and the `,ff` fraction is shown only
     * when [decimals] is non-zero and the fraction itself is non-zero.
     */
    fun formatNative(minor: Long, symbol: String, decimals: Int = MONEY_DECIMALS): String {
        // The integer part always uses minor / 100, whatever [decimals] is, so minor units are
        // taken as hundredths.
        val integer = groupEsPy(minor / 100)
        if (decimals == 0) return "$symbol $integer"
        // The fraction comes from abs() so that -150 renders as ",50", not ",-50".
        val frac = (kotlin.math.abs(minor) % 100).toInt()
        // Amounts between -1 and 0 have an integer part of 0 and would lose their sign.
        val sign = if (minor < 0 && minor / 100 == 0L) "-" else ""
        // -150 renders as "-1,50", because groupEsPy already carries the sign; -50 needs the
        // explicit sign and gives "-0,50".
        return if (frac == 0) "$symbol $integer" else "$symbol $sign$integer,${frac.toString().padStart(2, '0')}"
    }

    /**
     * Converts a foreign amount in minor units to PYG minor units:
     * `(minor × rate) / 10^RATE_DECIMALS`, where [rate] is scaled by [RATE_DECIMALS].
     * Throws `ArithmeticException` if the result does not fit a `Long`.
     */
    fun convertToPyg(minor: Long, rate: Long): Long {
        val numerator = BigInteger.valueOf(minor)
            .multiply(BigInteger.valueOf(rate))
        // BigInteger.divide truncates toward zero, e.g. 150 × 73125 = 10968750 / 10000 = 1096 with
        // the remainder dropped.
        val result = numerator.divide(
            BigInteger.valueOf(SaleMath.RATE_SCALE),
        )
        return result.longValueExact() // throws ArithmeticException past Long.MAX_VALUE
    }
}
