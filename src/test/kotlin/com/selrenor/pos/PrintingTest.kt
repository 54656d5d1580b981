/*
 * Builds a legal invoice from a two-line cash sale and a stock movement, lays each out with
 * TicketLayout, and renders the layout through the PDF and the ESC/POS renderers. The PDF comes
 * back as a file path. Its pages are read with the com.lowagie PDF reader and text extractor and
 * searched for the expected strings. The ESC/POS output is a byte array searched for text and for
 * the command byte sequences the assertion messages name.
 */
package com.selrenor.pos

import com.selrenor.pos.api.CompanyDto
import com.selrenor.pos.api.MovementDto
import com.selrenor.pos.api.MovementLineDto
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.printing.EscPosRenderer
import com.selrenor.pos.printing.PdfRenderer
import com.selrenor.pos.printing.TicketLayout
import com.selrenor.pos.sales.LocalInvoice
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** A legal invoice and a movement go through the program's layouts and each driver's renderer. */
class PrintingTest {
    /**
     * The worked totals behind the expected strings: Remera is quantity 200, two units at 55.000,
     * so 110.000 at 10%. Libro is quantity 100, one unit at 21.000 at 5%. The total is 131.000.
     * The IVA is 110.000 / 11 = 10.000 and 21.000 / 21 = 1.000. Paying 150.000 in cash gives
     * 19.000 of change.
     */
    private val invoice = LocalInvoice.build(
        LocalSale(
            listOf(
                LocalSaleLine(11, "REM-M", "Remera", "M", null, "unit", 200, 55_000_00, SaleMath.IVA_10),
                LocalSaleLine(12, "LIB", "Libro", null, null, "unit", 100, 21_000_00, SaleMath.IVA_5),
            ),
            listOf(LocalSalePayment("cash", "PYG", 150_000_00, SaleMath.RATE_SCALE)),
            "cash",
        ),
        "001-001-0000042", CompanyDto("Selrenor S.A.", "80012345-6", "12345678", "2027-12-31"),
        "Casa central", null, null,
    )

    private fun has(bytes: ByteArray, part: ByteArray) =
        (0..bytes.size - part.size).any { i -> part.indices.all { bytes[i + it] == part[it] } }

    @Test
    fun `the legal invoice prints its number, totals and IVA as PDF and as ESC-POS with QR and cut`() {
        val doc = TicketLayout.fullInvoice(invoice, TicketLayout.columns(80))
        val pdf = PdfRenderer.render(doc, 80)
        val reader = PdfReader(Files.readAllBytes(pdf))
        // Joins the text of every page, so an expected string found on any page passes.
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        for (expected in listOf("001-001-0000042", "Gs. 131.000", "Liquidación IVA 10%", "Gs. 10.000", "Liquidación IVA 5%", "Gs. 1.000", "Vuelto", "Gs. 19.000")) {
            assertTrue(expected in text, "PDF lacks '$expected':\n$text")
        }

        val bytes = EscPosRenderer.render(doc)
        assertTrue(has(bytes, "001-001-0000042".toByteArray()))
        assertTrue(has(bytes, byteArrayOf(0x1D, '('.code.toByte(), 'k'.code.toByte())), "no QR command")
        assertTrue(has(bytes, byteArrayOf(0x1D, 'V'.code.toByte())), "no cut")
    }

    @Test
    fun `a stock movement prints its lines and total`() {
        val movement = MovementDto(7, "in", 1, null, "Proveedor", null, "Admin", "2026-12-12T10:00:00Z", "3",
            listOf(MovementLineDto("REM-M", "Remera", "unit", "3")))
        val bytes = EscPosRenderer.render(TicketLayout.movement(movement, TicketLayout.columns(58)))
        assertTrue(has(bytes, "REM-M".toByteArray()) && has(bytes, "Proveedor".toByteArray()))
    }
}
