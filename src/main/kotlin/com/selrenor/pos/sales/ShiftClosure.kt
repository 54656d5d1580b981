/*
 * Reconciles a cash-register shift by sorting each sale payment into a card bucket or a
 * per-currency cash bucket. It then builds one cash line for each listed currency and one final
 * card line. Each line gives expected, counted and difference values in native units and in PYG,
 * and these are summed into the closure totals. contributionOf reduces an outbox sale to the
 * payments and change that compute reads. compute uses only its arguments and keeps no state
 * between calls.
 */
package com.selrenor.pos.sales

import com.selrenor.pos.api.ClosureDto
import com.selrenor.pos.api.ClosureLineDto
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.cache.OutboxSale
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath

/**
 * Computes a shift closure reconciliation. Pure: takes the open shift
 * (opening funds), the shift's sales, the known currency rate minors, and the
 * counted cash.
 *
 * Expected cash per currency (native) =
 *   openingFund + sum(cash payments of that currency) − PYG change delivered
 * Cards are swept at face value in PYG (not per currency/rate).
 */
object ShiftClosure {

    data class CurrencyRate(val code: String, val rateMinor: Long)

    /** A tender-agnostic view of a sale's contribution to the reconciliation. */
    data class SaleContribution(val payments: List<SalePaymentRequest>, val changePygMinor: Long)

    /**
     * Only the request's payments and the change in PYG are kept; nothing else from the sale
     * affects the reconciliation.
     */
    fun contributionOf(sale: OutboxSale): SaleContribution =
        SaleContribution(sale.request.payments, sale.changePygMinor)

    fun compute(
        openShift: ShiftDto,
        sales: List<SaleContribution>,
        currencies: List<CurrencyRate>,
        countedCashMinor: Map<String, Long>,
        cardCountedPygMinor: Long,
        destinationAccountId: Int?,
        closedByName: String,
        closedAt: String,
    ): ClosureDto {
        /**
         * An opening fund whose amount fails to parse counts as 0 rather than aborting. If two
         * funds share a currency, associate keeps the later one.
         */
        val opening: Map<String, Long> = openShift.funds.associate { fund ->
            fund.currency to runCatching { Money.parseScaled(fund.amount) }.getOrDefault(0L)
        }

        val cashByCurrency = LinkedHashMap<String, Long>()
        var cardExpectedPyg = 0L
        var vueltoPyg = 0L

        for (sale in sales) {
            // Change given is summed across all sales and later subtracted only from the PYG cash
            // line.
            vueltoPyg += sale.changePygMinor
            for (p in sale.payments) {
                // A payment amount that fails to parse contributes 0. Any method other than "card"
                // is treated as cash in the payment's own currency.
                val amount = runCatching { Money.parseScaled(p.amount) }.getOrDefault(0L)
                if (p.method == "card") {
                    cardExpectedPyg += amount
                } else {
                    cashByCurrency.merge(p.currency, amount, Long::plus)
                }
            }
        }

        val lines = mutableListOf<ClosureLineDto>()
        var expectedTotalPyg = 0L
        var countedTotalPyg = 0L

        /**
         * Lines follow the order of currencies, and only those currencies are reconciled. Cash
         * taken in a code missing from this list never reaches the totals.
         */
        for (c in currencies) {
            val fund = opening[c.code] ?: 0L
            val sold = cashByCurrency[c.code] ?: 0L
            // For example, a PYG fund of 100000, PYG cash of 250000 and change of 30000 give an
            // expected 320000. A USD line would ignore the change.
            val expectedNative = fund + sold - (if (c.code == "PYG") vueltoPyg else 0L)
            // A currency with no counted entry is treated as counted at 0, so its whole expected
            // amount shows up as a shortfall.
            val countedNative = countedCashMinor[c.code] ?: 0L
            val expectedPyg = Money.convertToPyg(expectedNative, c.rateMinor)
            val countedPyg = Money.convertToPyg(countedNative, c.rateMinor)
            expectedTotalPyg += expectedPyg
            countedTotalPyg += countedPyg
            lines += ClosureLineDto(
                kind = "cash",
                currency = c.code,
                expectedAmount = Money.toDecimalString(expectedNative),
                countedAmount = Money.toDecimalString(countedNative),
                difference = Money.toDecimalString(countedNative - expectedNative),
                expectedPyg = Money.toDecimalString(expectedPyg),
                countedPyg = Money.toDecimalString(countedPyg),
                differencePyg = Money.toDecimalString(countedPyg - expectedPyg),
                rateUsed = Money.toDecimalString(c.rateMinor, Money.RATE_DECIMALS),
            )
        }

        // Cards — swept in PYG at face value.
        expectedTotalPyg += cardExpectedPyg
        countedTotalPyg += cardCountedPygMinor
        /**
         * On the card line the native and PYG columns carry the same numbers, and RATE_SCALE is
         * reported as the rate used.
         */
        lines += ClosureLineDto(
            kind = "card",
            currency = null,
            expectedAmount = Money.toDecimalString(cardExpectedPyg),
            countedAmount = Money.toDecimalString(cardCountedPygMinor),
            difference = Money.toDecimalString(cardCountedPygMinor - cardExpectedPyg),
            expectedPyg = Money.toDecimalString(cardExpectedPyg),
            countedPyg = Money.toDecimalString(cardCountedPygMinor),
            differencePyg = Money.toDecimalString(cardCountedPygMinor - cardExpectedPyg),
            rateUsed = Money.toDecimalString(SaleMath.RATE_SCALE, Money.RATE_DECIMALS),
        )

        /**
         * Every difference is counted minus expected, so a positive value means more was counted
         * than expected.
         */
        return ClosureDto(
            id = 0,
            shiftId = openShift.id,
            cashierName = openShift.cashierName,
            closedByName = closedByName,
            closedAt = closedAt,
            expectedTotalPyg = Money.toDecimalString(expectedTotalPyg),
            countedTotalPyg = Money.toDecimalString(countedTotalPyg),
            differencePyg = Money.toDecimalString(countedTotalPyg - expectedTotalPyg),
            destinationAccountId = destinationAccountId,
            lines = lines,
        )
    }
}
