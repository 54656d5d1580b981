/*
 * Builds plain-text ticket documents, made of TicketDoc and TLine rows, for invoice previews,
 * stock movements and a printer test page. Callers get a width from columns(paperWidthMm) and pass
 * it to each builder. The builders use that width for divider lines and, through row, to push
 * amounts to the right edge. Each invoice prints either its payment lines and change, or a credit
 * notice, depending on the sale condition. Both invoice builders request a logo, and only
 * fullInvoice adds a QR payload.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.MovementDto
import com.selrenor.pos.i18n.I
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Ticket layout in plain monospaced text: 32 columns for paper up to 58 mm,
 * 48 columns for wider paper.
 */
object TicketLayout {

    /**
     * The 58 mm boundary counts as narrow: 58 mm gives 32 columns and 80 mm gives 48.
     */
    fun columns(paperWidthMm: Int): Int = if (paperWidthMm <= 58) 32 else 48

    private fun row(left: String, right: String, width: Int): String {
        // Spaces fill the gap so the right text ends at the last column: width 32 with "TOTAL" (5
        // chars) and "150.000" (7 chars) gives 20 spaces. When the texts leave no gap, they are
        // joined by one space and the row becomes longer than width.
        val space = width - left.length - right.length
        return if (space > 0) left + " ".repeat(space) + right else "$left $right"
    }

    /**
     * A null condition is treated as "Contado", so only an exact "Crédito" value selects the
     * credit layout.
     */
    private fun condition(inv: InvoicePreviewDto): String = inv.condition ?: "Contado"

    /** Simple receipt (without the legal header or IVA). */
    fun simpleInvoice(inv: InvoicePreviewDto, width: Int): TicketDoc {
        val credit = condition(inv) == "Crédito"
        val lines = mutableListOf<TLine>()
        lines += TLine(inv.company.legalName, bold = true, center = true)
        lines += TLine(inv.branchName, center = true)
        // The condition is lowercased for the title, giving "Factura contado <number>".
        lines += TLine("Factura ${condition(inv).lowercase()} ${inv.invoiceNumber}", center = true)
        lines += TLine("-".repeat(width))
        inv.lines.forEach { l ->
            lines += TLine(l.description, bold = true)
            lines += TLine(row("${l.qty} x ${l.unitPrice}", l.subtotal, width))
        }
        lines += TLine("-".repeat(width))
        lines += TLine(row("TOTAL", inv.total, width), bold = true, big = true)
        // Credit sales print a fixed notice in place of the payment lines and the change row.
        if (credit) {
            lines += TLine("Venta a crédito — sin pagos registrados.")
        } else {
            inv.payments.forEach { lines += TLine(it) }
            lines += TLine(row("Vuelto", inv.change, width))
        }
        lines += TLine("")
        lines += TLine("¡Gracias por su compra!", center = true)
        return TicketDoc("Factura ${inv.invoiceNumber}", lines, logo = true)
    }

    /** Legal invoice with header, customer details and IVA breakdown. */
    fun fullInvoice(inv: InvoicePreviewDto, width: Int): TicketDoc {
        val credit = condition(inv) == "Crédito"
        val lines = mutableListOf<TLine>()
        lines += TLine(inv.company.legalName, bold = true, center = true)
        lines += TLine("RUC ${inv.company.ruc}", center = true)
        lines += TLine(inv.branchName, center = true)
        // The " · Vigencia" suffix is added only when validUntil is non-null.
        lines += TLine("Timbrado ${inv.timbrado}${inv.company.validUntil?.let { " · Vigencia $it" } ?: ""}",
            center = true)
        lines += TLine("Factura ${condition(inv).lowercase()} ${inv.invoiceNumber}",
            bold = true, center = true)
        lines += TLine("-".repeat(width))
        lines += TLine("Cliente: ${inv.customerName}")
        lines += TLine(inv.customerDoc)
        lines += TLine("Condición de venta: ${condition(inv)}")
        lines += TLine("-".repeat(width))
        inv.lines.forEach { l ->
            lines += TLine(l.description, bold = true)
            lines += TLine(row("${l.qty} x ${l.unitPrice} (IVA ${l.iva})", l.subtotal, width))
        }
        lines += TLine("-".repeat(width))
        lines += TLine(row("Liquidación IVA 5%", inv.iva5, width))
        lines += TLine(row("Liquidación IVA 10%", inv.iva10, width))
        lines += TLine(row("TOTAL A PAGAR", inv.total, width), bold = true, big = true)
        if (credit) {
            lines += TLine("Venta a crédito — sin pagos registrados.")
        } else {
            inv.payments.forEach { lines += TLine(it) }
            lines += TLine(row("Vuelto", inv.change, width))
        }
        // The QR identifies the legal invoice: issuer RUC, timbrado, number and total.
        val qr = listOf(inv.company.ruc, inv.timbrado, inv.invoiceNumber, inv.total).joinToString("|")
        // The payload joins the four fields with "|" in the order RUC, timbrado, number, total.
        return TicketDoc("Factura ${inv.invoiceNumber}", lines, logo = true, qr = qr)
    }

    /** Summary of a movement. */
    fun movement(m: MovementDto, width: Int): TicketDoc {
        // Any type other than "in" uses the outgoing label.
        val dir = if (m.type == "in") I["mov.listo.in"] else I["mov.listo.out"]
        // An ISO offset timestamp is shown in the device's time zone as dd/MM/yyyy HH:mm. If
        // parsing fails, the raw string is printed unchanged.
        val date = runCatching {
            OffsetDateTime.parse(m.at)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }.getOrDefault(m.at)
        val lines = mutableListOf<TLine>()
        lines += TLine(dir, bold = true, center = true)
        lines += TLine("Nº ${m.id} · $date", center = true)
        m.counterpartyLabel?.let { lines += TLine(it, center = true) }
        lines += TLine("-".repeat(width))
        m.lines.forEach { l ->
            lines += TLine(l.productName, bold = true)
            // The unit "meter" prints as "m". Any other unit prints as "u".
            lines += TLine(row(l.variantSku, "${l.quantity} ${if (l.unit == "meter") "m" else "u"}", width))
        }
        lines += TLine("-".repeat(width))
        lines += TLine(row("Total", m.totalQuantity, width), bold = true)
        lines += TLine("Responsable: ${m.performedByName}")
        return TicketDoc("Movimiento ${m.id}", lines)
    }

    /** Printer test page. */
    fun testPage(printerName: String, width: Int): TicketDoc {
        // The page shows the column count in use, so printed dividers can be checked against the
        // paper width.
        val lines = listOf(
            TLine("SelreNor", bold = true, center = true, big = true),
            TLine("Prueba de impresión", center = true),
            TLine("-".repeat(width)),
            TLine("Impresora: $printerName"),
            TLine("Ancho: $width columnas")
        )
        return TicketDoc("Prueba", lines)
    }
}
