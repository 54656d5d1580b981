/*
 * Turns a local sale, cached company data and a branch name into an invoice preview. build copies
 * the sale's stored minor-unit totals through Money.gs. It maps each sale line and each payment
 * with the private extension helpers below. When the customer name or document is null or blank,
 * it falls back to fixed labels.
 */
package com.selrenor.pos.sales

import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.InvoiceCompanyDto
import com.selrenor.pos.api.InvoiceLineDto
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.model.Units

/**
 * Builds an [InvoicePreviewDto] on-device from a local sale, the cached
 * company data and the branch name.
 */
object LocalInvoice {
    fun build(
        sale: LocalSale,
        invoiceNumber: String,
        company: CompanyDto,
        branchName: String,
        customerName: String?,
        customerDoc: String?,
        currencySymbols: Map<String, String> = emptyMap(),
    ): InvoicePreviewDto {
        // The IVA amounts, total and change are taken from the sale's stored values and not
        // recomputed, so the preview always matches the sale. The condition is "Crédito" only when
        // isCredit is true.
        return InvoicePreviewDto(
            invoiceNumber = invoiceNumber,
            timbrado = company.timbrado,
            company = InvoiceCompanyDto(
                legalName = company.legalName,
                ruc = company.ruc,
                validUntil = company.validUntil,
            ),
            branchName = branchName,
            customerName = customerName?.takeIf { it.isNotBlank() } ?: CONSUMER_FINAL,
            customerDoc = customerDoc?.takeIf { it.isNotBlank() } ?: NO_DOCUMENT,
            lines = sale.lines.map { it.toLine() },
            iva5 = Money.gs(sale.iva5Minor),
            iva10 = Money.gs(sale.iva10Minor),
            ivaTotal = Money.gs(sale.ivaTotalMinor),
            total = Money.gs(sale.totalMinor),
            payments = sale.payments.map { it.toLine(currencySymbols) },
            change = Money.gs(sale.changeMinor),
            condition = if (sale.isCredit) "Crédito" else "Contado",
        )
    }

    private const val CONSUMER_FINAL = "Consumidor Final"
    private const val NO_DOCUMENT = "Sin documento"

    /**
     * Any IVA rate other than SaleMath.IVA_10 is labelled "5%".
     */
    private fun LocalSaleLine.toLine() = InvoiceLineDto(
        qty = quantityLabel(),
        description = buildString {
            append(productName)
            // A null or blank size or color is dropped, so size "M" with color "" yields "M", and
            // both present are joined with " · ".
            val variant = listOfNotNull(size, color).filter { it.isNotBlank() }.joinToString(" · ")
            if (variant.isNotEmpty()) { append(' '); append(variant) }
        },
        unitPrice = Money.gs(unitPriceMinor),
        iva = if (ivaRate == SaleMath.IVA_10) "10%" else "5%",
        subtotal = Money.gs(lineTotalMinor),
    )

    /** Quantity in hundredths as "2" or "1,50", followed by the unit for measured items. */
    private fun LocalSaleLine.quantityLabel(): String {
        // quantityMinor counts hundredths. For example, 150 splits into 1 and 50 and gives "1,50",
        // 205 gives "2,05" after padding, and 200 gives "2".
        val whole = quantityMinor / 100
        val frac = (quantityMinor % 100).toInt()
        val qty = if (frac == 0) "$whole" else "$whole,${frac.toString().padStart(2, '0')}"
        // The unit is appended only when Units.measured says the unit is measured.
        return if (Units.measured(unit)) "$qty ${Units.short(unit)}" else qty
    }

    /** Payment label with the original amount, followed by its guaraní equivalent. */
    private fun LocalSalePayment.toLine(currencySymbols: Map<String, String>): String {
        // This uses the same hundredths split as quantities, so amountMinor 150050 gives
        // Money.groupEsPy(1500) followed by ",50". A zero remainder leaves out the decimals.
        val original = "${Money.groupEsPy(amountMinor / 100)}${(amountMinor % 100).let { if (it == 0L) "" else ",${it.toString().padStart(2, '0')}" }}"
        val amountStr = "$currency $original"
        val tail = Money.gs(amountPygMinor)
        // Card payments show only "Tarjeta". Every other method shows the currency and original
        // amount, and both cases end with the guaraní equivalent.
        val head = if (method == "card") {
            "Tarjeta"
        } else {
            "Efectivo $amountStr"
        }
        return "$head — $tail"
    }
}
