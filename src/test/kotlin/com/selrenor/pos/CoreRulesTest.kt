/*
 * Checks rules that need neither window nor server: sale validation and change, IVA from
 * tax-included prices, invoice number allocation, cache schema migration, the shift closure's
 * expected amounts and native money formatting. Only the invoice test resets shared state first;
 * the schema test works on its own in-memory SQLite connections.
 */
package com.selrenor.pos

import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.cache.Schema
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.sales.ShiftClosure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.sql.DriverManager

/** The rules the jobs rest on: sale validation and IVA, invoice numbers, cache schema, shift closure. */
class CoreRulesTest {
    /**
     * Quantity and price go in as hundredths: line(110_000) passes quantity 100 and price
     * 11_000_000.
     */
    private fun line(priceGs: Long, qty: Long = 1, iva: Long = SaleMath.IVA_10) =
        LocalSaleLine(1, "SKU", "Remera", null, null, "unit", qty * 100, priceGs * 100, iva)

    /**
     * cash(50_000) pays 5_000_000 hundredths in PYG.
     */
    private fun cash(gs: Long) = LocalSalePayment("cash", "PYG", gs * 100, SaleMath.RATE_SCALE)

    @Test
    fun `a sale is refused unless it can exist, is covered, and card stays within the total`() {
        val lines = listOf(line(110_000))
        // validate returns a reason or null, so non-null means refused.
        assertNotNull(LocalSale(emptyList(), listOf(cash(1)), "cash").validate(), "empty cart")
        assertNotNull(LocalSale(listOf(line(10, qty = 0)), listOf(cash(1)), "cash").validate(), "zero quantity")
        // 100.000 paid against 110.000 leaves 10.000 uncovered.
        assertNotNull(LocalSale(lines, listOf(cash(100_000)), "cash").validate(), "underpaid")
        // A card payment of 120.000 covers the 110.000 total but exceeds it, and is refused.
        assertNotNull(LocalSale(lines, listOf(LocalSalePayment("card", "PYG", 120_000_00, SaleMath.RATE_SCALE)), "cash").validate(), "card over total")
        assertNotNull(LocalSale(lines, listOf(cash(110_000)), "credit").validate(), "credit with payments")
        // A credit sale must carry no payments at all; with none it passes.
        assertNull(LocalSale(lines, emptyList(), "credit").validate())

        // 10 USD at 7.300 Gs. plus 50.000 Gs. cover 110.000 Gs. and leave 13.000 Gs. of change.
        val usd = LocalSalePayment("cash", "USD", 10_00, 7_300 * SaleMath.RATE_SCALE)
        val sale = LocalSale(lines, listOf(usd, cash(50_000)), "cash")
        assertNull(sale.validate())
        assertEquals(73_000_00, usd.amountPygMinor)
        assertEquals(13_000_00, sale.changeMinor)
    }

    @Test
    fun `IVA is included in the price, per rate on the summed gross`() {
        // Lines are 110.000 at 10%, 21.000 at 5%, and 2 × 5.500 = 11.000 at 10%, so the 10% gross
        // is 121.000.
        val sale = LocalSale(listOf(line(110_000), line(21_000, iva = SaleMath.IVA_5), line(5_500, qty = 2)), emptyList(), "credit")
        assertEquals(121_000_00 + 21_000_00, sale.totalMinor)
        assertEquals(11_000_00, sale.iva10Minor) // 121.000 / 11
        assertEquals(1_000_00, sale.iva5Minor) // 21.000 / 21
    }

    @Test
    fun `invoice numbers are never issued twice and follow the registered ones`() {
        // Numbering state is shared, so it is reset before the point code is set.
        TestData.reset()
        InvoiceNumbering.pointCode = 2
        assertEquals("001-002-0000001", InvoiceNumbering.allocate("001"))
        assertEquals("001-002-0000002", InvoiceNumbering.allocate("001"))
        // Number 2 has just been issued, so a request for it is refused with a reason.
        assertNotNull(InvoiceNumbering.rejectionReason(2))
        // Moving the counter forward to 10 is accepted and used as is.
        InvoiceNumbering.nextNumber = 10
        assertEquals("001-002-0000010", InvoiceNumbering.allocate("001"))
        InvoiceNumbering.observeRegistered("001-002-0000040")
        InvoiceNumbering.observeRegistered("001-003-0000090") // another point: ignored
        // Seeing 40 registered on this point moves the next number past it, to 41.
        assertEquals("001-002-0000041", InvoiceNumbering.allocate("001"))
    }

    @Test
    fun `the cache migrates a fresh file and an older one to v8, keeping data`() {
        DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
            Schema.migrate(c)
            assertTrue(Schema.missingTables(c).isEmpty())
            c.createStatement().use { assertEquals(8, it.executeQuery("PRAGMA user_version").getInt(1)) }
        }
        // The second database imitates a version 6 file: products without brand_id, plus a
        // sales_outbox table.
        DriverManager.getConnection("jdbc:sqlite::memory:").use { c ->
            c.createStatement().use { st ->
                st.executeUpdate("CREATE TABLE products (id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL, group_id INTEGER NOT NULL, unit TEXT NOT NULL, price_amount TEXT NOT NULL, price_currency TEXT NOT NULL, iva_rate TEXT NOT NULL, image_path TEXT)")
                st.executeUpdate("INSERT INTO products VALUES (7, 'REM', NULL, 'Remera', 1, 'unit', '50000.00', 'PYG', '0.1000', NULL)")
                st.executeUpdate("CREATE TABLE sales_outbox (id INTEGER PRIMARY KEY)")
                st.executeUpdate("PRAGMA user_version = 6")
            }
            Schema.migrate(c)
            assertTrue(Schema.missingTables(c).isEmpty())
            c.createStatement().use { st ->
                assertEquals("Remera", st.executeQuery("SELECT name FROM products WHERE id = 7").getString(1))
                // This query throws unless migration added the brand_id column.
                st.executeQuery("SELECT brand_id FROM products").close()
                // Migrating from version 6 drops sales_outbox.
                assertFalse(st.executeQuery("SELECT name FROM sqlite_master WHERE name = 'sales_outbox'").next())
            }
        }
    }

    @Test
    fun `a closure expects funds plus cash sales less PYG change, per currency, and cards at face value`() {
        val shift = ShiftDto(1, 1, 2, "Caja", 2, "Caja", "2026-12-12T10:00:00Z", null,
            listOf(ShiftFundDto("PYG", "100000.00"), ShiftFundDto("USD", "20.00")))
        val sales = listOf(
            ShiftClosure.SaleContribution(listOf(SalePaymentRequest("cash", "PYG", "150000.00")), 10_000_00),
            ShiftClosure.SaleContribution(listOf(SalePaymentRequest("cash", "USD", "10.00"), SalePaymentRequest("card", "PYG", "50000.00")), 0),
        )
        // Funds are 100.000 PYG and 20 USD; the sales pay 150.000 PYG cash with 10.000 change,
        // then 10 USD cash and 50.000 PYG card; the counts are 240.000 PYG and 29 USD.
        val closure = ShiftClosure.compute(shift, sales,
            listOf(ShiftClosure.CurrencyRate("PYG", 10_000), ShiftClosure.CurrencyRate("USD", 7_300 * 10_000)),
            mapOf("PYG" to 240_000_00, "USD" to 29_00), 50_000_00, null, "Admin", "2026-12-12T18:00:00Z")
        val byKey = closure.lines.associateBy { it.currency ?: it.kind }
        // PYG expected = 100.000 + 150.000 − 10.000 change = 240.000, matching the count.
        assertEquals("240000.00", byKey.getValue("PYG").expectedAmount)
        assertEquals("30.00", byKey.getValue("USD").expectedAmount)
        // USD expected is 20 + 10 = 30, with no change taken from it; 29 counted gives −1.
        assertEquals("-1.00", byKey.getValue("USD").difference)
        assertEquals("50000.00", byKey.getValue("card").expectedAmount)
        // Only USD is short, so the PYG difference is 1 × 7.300, negative.
        assertEquals("-7300.00", closure.differencePyg)
    }

    @Test
    fun `a foreign amount keeps its minus sign below one unit`() {
        // The whole part is 0, so the minus has to come from the amount's sign.
        assertEquals("USD -0,50", Money.formatNative(-50, "USD"))
        assertEquals("USD -15,24", Money.formatNative(-1524, "USD"))
    }
}
