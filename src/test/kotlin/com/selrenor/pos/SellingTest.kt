/*
 * Follows a sale from Checkout on the device through the outbox to the stub server. It covers the
 * server's rules on open shifts, duplicate clientUuid values and taken invoice numbers. It also
 * covers the credit request and credit release calls, plus two behaviours of the sale screen
 * driven through the JavaFX scene. checkout builds the same two-unit REM-001 sale each time and
 * returns the variant id beside Checkout's result. The tests then drain the outbox and inspect the
 * stub store's sales and stock. The UI test edits the stub's products before sign-in, starts the
 * app, and fires buttons and key events on the FX thread, waiting for nodes that appear on later
 * pulses.
 */
package com.selrenor.pos

import com.selrenor.pos.TestData.fx
import com.selrenor.pos.TestData.nodes
import com.selrenor.pos.TestData.startApp
import com.selrenor.pos.TestData.texts
import com.selrenor.pos.TestData.waitFor
import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CreditReleaseRequest
import com.selrenor.pos.api.CreditRequestCreate
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.SalePayload
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.sales.Checkout
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.sync.OutboxProcessor
import javafx.event.Event
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.util.UUID

/** J9/J10: a sale checked out on the device and sent by the outbox; the server's sale rules; credit. */
class SellingTest {
    /**
     * Runs the suspend block, requires an ApiException and returns its status for comparison.
     */
    private fun status(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }.status

    /** Two "REM-001 M Negro" paid with 200.000 Gs. cash, built as PosScreen.confirmSale does; the variant id beside the result. */
    private fun checkout(uuid: String = UUID.randomUUID().toString()): Pair<Int, Checkout.Result> {
        val product = Caches.products().first { it.sku == "REM-001" }
        val variant = product.variants.first { it.size == "M" && it.color == "Negro" }
        // 200.000 Gs. held in minor units.
        val paid = 200_000_00L
        val sale = LocalSale(
            listOf(LocalSaleLine(variant.id, variant.sku, product.name, variant.size, variant.color, product.unit, 2 * 100,
                Money.parseScaled(product.price.amount), SaleMath.IVA_10)),
            listOf(LocalSalePayment("cash", "PYG", paid, 10_000L)), "cash",
        )
        val request = SaleRequest(null, "cash", listOf(SaleLineRequest(variant.id, "2")),
            listOf(SalePaymentRequest("cash", "PYG", Money.toDecimalString(paid))), uuid)
        val session = SessionStore.session!!
        // The establishment code falls back to "001" when the session's branch is not cached.
        val code = Caches.branches().find { it.id == session.branchId }?.establishmentCode ?: "001"
        return variant.id to Checkout.prepare(sale, request, uuid, Caches.company(), code, session.branchName, null, null)
    }

    private fun openShift(api: ApiClient) = runBlocking {
        api.openShift(OpenShiftRequest(SessionStore.session!!.userId, listOf(ShiftFundDto("PYG", "100000"))))
    }

    private fun drain(api: ApiClient) = runBlocking { OutboxProcessor.drain(api) }

    @Test
    fun `a sale checked out on the device is registered by the outbox with its invoice number, lowering stock`() {
        val signed = TestData.signIn("cajero")
        signed.server.use { server ->
            openShift(signed.api)
            val (variantId, result) = checkout()
            val invoice = (result as Checkout.Result.Ready).invoice
            // The first number allocated on this point ends in 0000001.
            assertEquals("001-001-0000001", invoice.invoiceNumber)

            // One entry sent, none left.
            assertEquals(OutboxProcessor.Result(1, emptyList(), 0), drain(signed.api))
            val sale = server.store.sales.single().response.sale
            assertEquals(invoice.invoiceNumber, sale.invoiceNumber)
            // The total of 170.000 makes each unit 85.000, and the 200.000 paid leaves 30.000 of
            // change, both as the server records them.
            assertEquals("170000.00", sale.total.amount)
            assertEquals("30000.00", sale.changeGiven.amount)
            // 8 units of the variant remain on the server after the two sold. compareTo ignores
            // BigDecimal scale.
            assertEquals(0, BigDecimal(8).compareTo(server.store.stockOf(sale.branchId, variantId)))
        }
    }

    @Test
    fun `a sale needs an open shift, registers once per clientUuid, and a taken number moves the local numbering past it`() {
        val signed = TestData.signIn("cajero")
        val api = signed.api
        signed.server.use { server ->
            val uuid = UUID.randomUUID().toString()
            // Checkout queues the sale even with no shift open, and the queued row is then read
            // back.
            checkout(uuid)
            val row = Outbox.pending().single()
            val request = Json { ignoreUnknownKeys = true }.decodeFromString<SalePayload>(row.payloadJson).request
            // The request decoded from the queued payload is sent directly, and the server refuses
            // it with 409 because no shift is open.
            assertEquals(409, status { api.registerSale(request) }, "no open shift")

            openShift(api)
            drain(api)
            // The row was already sent by the drain above. Retrying it sends the same clientUuid
            // again, and the server still keeps one sale.
            Outbox.retry(row.id) // sent again, e.g. after a lost answer
            drain(api)
            assertEquals(1, server.store.sales.size, "one sale per clientUuid")

            // Another terminal on the same point already took numbers 2 and 7.
            for (n in listOf("001-001-0000002", "001-001-0000007")) {
                // Each copy gets a new clientUuid so that the server takes it as a separate sale
                // with the given number.
                runBlocking { api.registerSale(request.copy(clientUuid = UUID.randomUUID().toString(), invoiceNumber = n)) }
            }
            val local = (checkout().second as Checkout.Result.Ready).invoice.invoiceNumber
            // The local numbering does not know about the other terminal, so it allocates 0000002.
            assertEquals("001-001-0000002", local)
            drain(api)
            // 0000002 is taken on the server, and the sale is stored as 0000008, one past the
            // highest taken number, 0000007.
            assertEquals("001-001-0000008", server.store.sales.last().response.sale.invoiceNumber)
            // The local numbering has moved past 0000008, so the next allocation is 0000009.
            assertEquals("001-001-0000009", InvoiceNumbering.allocate("001"))
        }
    }

    @Test
    fun `a credit request stays pending until approved, and releasing credit needs a supervisor's PIN`() {
        val signed = TestData.signIn("cajero")
        val api = signed.api
        signed.server.use { server ->
            val juan = Caches.customers().first { it.name == "Juan Pérez" }
            assertFalse(juan.creditEnabled)

            // A new request stays pending until the stub store approves it.
            val request = runBlocking { api.createCreditRequest(CreditRequestCreate(juan.id, "170000.00")) }
            val id = request.id!!
            assertEquals("pending", request.status)
            assertEquals("pending", runBlocking { api.creditRequestStatus(id) }.status)
            server.store.approveCreditRequest(id)
            val approved = runBlocking { api.creditRequestStatus(id) }
            assertEquals("approved", approved.status)
            assertTrue(approved.creditEnabled)
            // Once credit is enabled, a further request reports alreadyEnabled.
            assertTrue(runBlocking { api.createCreditRequest(CreditRequestCreate(juan.id, "1.00")) }.alreadyEnabled)

            val sur = Caches.customers().first { it.name.startsWith("Comercial Sur") }
            // Releasing credit needs a supervisor's name and PIN: a wrong PIN and a non-supervisor
            // are both refused with 403.
            assertEquals(403, status { api.releaseCredit(CreditReleaseRequest(sur.id, "admin", "0000")) }, "wrong PIN")
            assertEquals(403, status { api.releaseCredit(CreditReleaseRequest(sur.id, "cajero", "4321")) }, "not a supervisor")
            val released = runBlocking { api.releaseCredit(CreditReleaseRequest(sur.id, "admin", "1234")) }
            assertTrue(released.ok && released.customer.creditEnabled)
        }
    }

    @Test
    fun `on the sale screen a product's one real variant goes to the cart, and Backspace in the cash amount edits it on Cobro`() {
        val server = StubServer.startInProcess()
        // The server kept the cap's default variant beside the one size it was given.
        server.store.products.first { it.sku == "GOR-001" }.variants =
            listOf(VariantDto(9001, "GOR-001", isDefault = true), VariantDto(9002, "GOR-001-U", size = "U", isDefault = false))
        // The stub's products are edited before signIn, so the sync brings the two variants into
        // the cache.
        val signed = TestData.signIn("admin", server = server)
        signed.server.use {
            // Opens a shift through the API and caches it, so the sale screen starts with an open
            // register.
            Caches.replaceShift(openShift(signed.api))
            val app = startApp()
            try {
                waitFor("the sale screen") { fx { "Gorra" in texts(app.scene.root) } }
                fx { nodes(app.scene.root).filterIsInstance<Button>().first { "Gorra" in texts(it) }.fire() }
                // Choosing the cap puts its sized variant GOR-001-U into the cart, not the default
                // one.
                waitFor("the real variant in the cart") { fx { "GOR-001-U" in texts(app.scene.root) } }

                fun key(code: KeyCode) = fx {
                    // The key goes to the focused node, or to the scene root when nothing has
                    // focus.
                    Event.fireEvent(app.scene.focusOwner ?: app.scene.root, KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false))
                }
                // The Cobro tab counts as shown when its button carries the tab-button-active
                // style class.
                fun onCobro() = fx { nodes(app.scene.root).any { it is Button && it.text.startsWith(I.get("pos.tab.cobro")) && "tab-button-active" in it.styleClass } }
                key(KeyCode.F1) // cash, on the Cobro tab
                assertTrue(onCobro())
                waitFor("the cash amount field") {
                    // The cash amount field is found by its right-aligned style and visibility,
                    // then filled and focused in the same FX call.
                    fx { nodes(app.scene.root).filterIsInstance<TextField>().firstOrNull { "CENTER_RIGHT" in it.style && it.isVisible }?.apply { text = "50000"; requestFocus() } } != null
                }
                // Waits until that field really holds focus, so the next key reaches it.
                waitFor("the amount field's focus") { fx { (app.scene.focusOwner as? TextField)?.text == "50000" && app.scene.focusOwner.isFocused } }
                // Backspace is pressed with the focus inside the amount field, so it must stay on
                // the Cobro tab.
                key(KeyCode.BACK_SPACE)
                assertTrue(onCobro(), "Backspace in the amount stays on Cobro")
                key(KeyCode.ESCAPE)
                assertFalse(onCobro(), "Escape goes back to the articles")
            } finally {
                fx { app.stop() }
            }
        }
    }
}
