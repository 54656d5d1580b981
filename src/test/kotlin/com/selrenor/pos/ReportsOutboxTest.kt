/*
 * Runs sales through Checkout and the outbox against the stub server. It then checks the server's
 * reports, the invoice numbering rules, and how the outbox treats a failed entry, a stopped server
 * and a cancelled drain. sell builds the LocalSale and SaleRequest the POS would and hands them to
 * Checkout.prepare, which queues the sale locally. drain then sends whatever is pending. Shifts
 * are opened and closed here by direct API calls, not through the outbox. Outbox rows are read
 * back with Outbox.pending to check their status, attempt count and last error.
 */
package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.CloseShiftRequest
import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.CustomerPayload
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.OutboxStatus
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.sales.Checkout
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.sync.OutboxProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.util.UUID

/** Reports after a day's sales, invoice numbers set on Facturación, and the outbox's Retry and offline sending. */
class ReportsOutboxTest {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private fun drain(api: ApiClient) = runBlocking { OutboxProcessor.drain(api) }

    /**
     * Opens a shift straight through the API for the session's user with 100.000 Gs. of funds,
     * because the server refuses sales with no open shift.
     */
    private fun openShift(api: ApiClient) = runBlocking {
        api.openShift(OpenShiftRequest(SessionStore.session!!.userId, listOf(ShiftFundDto("PYG", "100000.00"))))
    }

    /** One unit of [sku] paid in PYG with [method], through Checkout as the POS confirms it; returns the invoice number. */
    private fun sell(sku: String, method: String, paidGs: Long): String {
        val p = Caches.products().single { it.sku == sku }
        val v = p.variants.single()
        // A product whose ivaRate starts with "0.10" gets IVA_10, and every other rate gets IVA_5.
        val iva = if (p.ivaRate.startsWith("0.10")) SaleMath.IVA_10 else SaleMath.IVA_5
        val line = LocalSaleLine(v.id, v.sku, p.name, v.size, v.color, p.unit, 100, Money.parseScaled(p.price.amount), iva)
        // paidGs is in whole guaraníes and the payment is held in minor units, so 100_000 becomes
        // 10_000_000.
        val payment = LocalSalePayment(method, "PYG", paidGs * 100, SaleMath.RATE_SCALE)
        val uuid = UUID.randomUUID().toString()
        val req = SaleRequest(null, "cash", listOf(SaleLineRequest(v.id, "1")),
            listOf(SalePaymentRequest(method, "PYG", Money.toDecimalString(payment.amountMinor))), uuid)
        // The establishment code comes from the session's cached branch.
        val branch = Caches.branches().single { it.id == SessionStore.session!!.branchId }
        val r = Checkout.prepare(LocalSale(listOf(line), listOf(payment), "cash"), req, uuid, Caches.company(),
            branch.establishmentCode, branch.name, null, null)
        // Anything other than Ready fails the cast and, with it, the test.
        return (r as Checkout.Result.Ready).invoice.invoiceNumber
    }

    @Test
    fun `a day's cash and card sales and its closed shift show in today's reports, and the closure gets validated`() {
        val signed = TestData.signIn("admin")
        signed.server.use {
            val api = signed.api
            openShift(api)
            sell("GOR-001", "cash", 100_000) // 60.000 Gs., 40.000 Gs. of change
            sell("LIB-001", "card", 120_000)
            // Both sales were queued by Checkout and reach the server only through this drain.
            assertEquals(2, drain(api).sent)
            // The counted PYG is 100.000 of funds plus the 60.000 net cash sale, which is 160.000.
            // The next amount equals the 120.000 card sale.
            runBlocking { api.closeShift(CloseShiftRequest(listOf(ShiftFundDto("PYG", "160000.00")), "120000.00", "0.00")) }

            val today = LocalDate.now().toString()
            val byPayment = runBlocking { api.salesByPaymentMethod(today, today, null) }.associateBy { it.method }
            assertEquals(setOf("cash", "card"), byPayment.keys)
            // The cash figure is the 100.000 tendered, not the 60.000 price.
            assertEquals("100000.00", byPayment.getValue("cash").amountPyg)
            assertEquals("120000.00", byPayment.getValue("card").amountPyg)
            assertEquals(1, byPayment.getValue("card").count)

            val byProduct = runBlocking { api.salesByProduct(today, today, null) }
            // The list is compared in order, with the higher line total first.
            assertEquals(listOf("LIB-001" to "120000.00", "GOR-001" to "60000.00"), byProduct.map { it.variantSku to it.lineTotal })

            val closure = runBlocking { api.reportClosures(today, today, null) }.single()
            // The expected total is 160.000 of cash plus 120.000 by card, which is 280.000, and
            // nothing is missing, so the difference is zero.
            assertEquals("280000.00", closure.expectedTotalPyg)
            assertEquals("0.00", closure.differencePyg)
            assertNull(closure.validatedBy)
            runBlocking { api.validateClosure(closure.id) }
            // Validation records the signed-in user's id on the closure.
            assertEquals(SessionStore.session!!.userId, runBlocking { api.reportClosures(today, today, null) }.single().validatedBy)
        }
    }

    @Test
    fun `Facturacion refuses a number already issued, and the next sale takes a higher one it accepts`() {
        val signed = TestData.signIn("cajero")
        signed.server.use { server ->
            openShift(signed.api)
            val first = sell("GOR-001", "cash", 60_000)
            // The sequence part of the first sale's invoice number, which is now taken.
            val issued = SaleMath.invoiceSequenceOf(first)!!

            // The screen's save: a refused number changes nothing.
            assertNotNull(InvoiceNumbering.rejectionReason(issued))
            // The setter refuses a number already issued by throwing, and the value it held before
            // stays in place.
            assertThrows(IllegalArgumentException::class.java) { InvoiceNumbering.nextNumber = issued }
            // The first sale had already moved the next number to issued + 1.
            assertEquals(issued + 1, InvoiceNumbering.nextNumber)

            assertNull(InvoiceNumbering.rejectionReason(issued + 49))
            InvoiceNumbering.pointCode = 1
            // The screen's save writes the point and then the number. issued + 49 is ahead of
            // every issued number, so it is accepted.
            InvoiceNumbering.nextNumber = issued + 49
            val second = sell("GOR-001", "cash", 60_000)
            assertEquals(issued + 49, SaleMath.invoiceSequenceOf(second))
            assertEquals(2, drain(signed.api).sent)
            assertEquals(listOf(first, second), server.store.sales.map { it.response.invoice.invoiceNumber })
            // Taking issued + 49 moves the next number one past it.
            assertEquals(issued + 50, InvoiceNumbering.nextNumber)
        }
    }

    @Test
    fun `a failed entry is sent after Retry, and a drain with the server stopped leaves the entry pending without an attempt`() {
        val signed = TestData.signIn("cajero")
        val server = signed.server
        try {
            val juan = Caches.customers().single { it.name == "Juan Pérez" }
            // Queues a customer upsert keyed by Juan's id and document number, with the new name
            // in the payload.
            fun edit(name: String) = Outbox.enqueueUpsert("customer", juan.id, null, juan.docNumber!!, json.encodeToString(CustomerPayload.serializer(),
                CustomerPayload(CreateCustomerRequest(name, juan.docType, juan.docNumber!!, "", ""))))

            val failed = edit("Juan Pérez Gómez")
            // A failed entry stays out of drains until Outbox.retry is called on it.
            Outbox.markFailed(failed, "500: prueba")
            assertEquals(0, drain(signed.api).sent, "a failed entry waits for Retry")
            Outbox.retry(failed)
            assertEquals(1, drain(signed.api).sent)
            assertEquals("Juan Pérez Gómez", server.store.customers.single { it.id == juan.id }.name)
            // Once the retried entry is sent, no failed entries remain.
            assertEquals(0, Outbox.countFailed())

            edit("Juan Pérez Benítez")
            // With the server stopped, the pending edit cannot be sent.
            server.stop()
            val offline = drain(signed.api)
            assertEquals(0, offline.sent)
            assertEquals(1, offline.remaining)
            val row = Outbox.pending().single()
            assertEquals(OutboxStatus.PENDING, row.status)
            // An unreachable server neither counts an attempt nor records an error, so the entry
            // goes out unchanged on the next drain.
            assertEquals(0, row.attempts, "being offline is no attempt")
            assertNull(row.lastError)
        } finally {
            // Closes the server even after stop and when an assertion failed.
            server.close()
        }
    }

    @Test
    fun `a drain cancelled during its request leaves the entry pending`() {
        TestData.reset()
        // The holding server keeps the customers sync request open until release is counted down.
        TestData.HoldingServer("/api/v1/customers/sync").use { held ->
            Outbox.enqueueUpsert("customer", null, null, "", json.encodeToString(CustomerPayload.serializer(),
                CustomerPayload(CreateCustomerRequest("Ana Gómez", "none", "", "", ""))))
            runBlocking {
                // The drain runs on Dispatchers.Default, so this blocking thread is free to wait
                // on the latch and cancel it.
                val drain = launch(Dispatchers.Default) { OutboxProcessor.drain(ApiClient { held.baseUrl }) }
                // Waits until the request reached the server, so the cancel lands while the
                // request is in flight.
                TestData.waitFor("the request") { held.received.count == 0L }
                drain.cancel() // the app closing
                // Release lets the held request finish so that join can return.
                held.release.countDown()
                drain.join()
            }
            // A cancelled drain counts neither as sent nor as failed.
            assertEquals(OutboxStatus.PENDING, Outbox.pending().single().status)
        }
    }
}
