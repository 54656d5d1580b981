/*
 * Replays what the register screen does and compares the stub server's results with the ones
 * computed locally. The screen's steps are queueing shift OPEN and CLOSE entries in the outbox,
 * recording a sale through Checkout, and draining to the server. A provisional shift with id -1
 * stays in the cache until a drain swaps in the server's shift. The closure built from
 * Outbox.salesSince must then agree with the server's, currency by currency. Also checks
 * PinVerifier online against the server and offline against a digest kept by SessionStore. A last
 * case covers a UI race: a late "no open shift" answer must not erase a register opened in the
 * meantime.
 */
package com.selrenor.pos

import com.selrenor.pos.TestData.fx
import com.selrenor.pos.TestData.nodes
import com.selrenor.pos.TestData.startApp
import com.selrenor.pos.TestData.waitFor
import com.selrenor.pos.api.CloseShiftRequest
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.ShiftPayload
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.sales.Checkout
import com.selrenor.pos.sales.ShiftClosure
import com.selrenor.pos.session.PinVerifier
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.sync.OutboxProcessor
import javafx.scene.control.Button
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** J11/J12: open, sell and close the register as CajaScreen does it, and the PIN gate before closing. */
class RegisterTest {
    /**
     * explicitNulls = false leaves null fields out of the encoded JSON. ignoreUnknownKeys lets
     * decoding skip fields this side does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** CajaScreen.enqueueShift. */
    private fun enqueueShift(op: String, action: String, requestJson: String, resultJson: String) {
        // One fresh UUID fills both id arguments. The payload holds the op name together with the
        // request and the local result, each already encoded as a JSON string.
        val uuid = UUID.randomUUID().toString()
        Outbox.enqueue("shift", uuid, uuid, action, json.encodeToString(ShiftPayload(op, requestJson, resultJson)))
    }

    @Test
    fun `an opened register takes the server's shift, and the server's closure matches the local one per currency`() {
        val signed = TestData.signIn("cajero")
        val api = signed.api
        signed.server.use { server ->
            val session = SessionStore.session!!
            val rates = Caches.rates()
            val currencies = Caches.currencies().map {
                // The base currency takes 10_000L. Every other currency parses its cached rate at
                // four places, so USD at 7300.0000 gives the rate behind the 73.000 Gs. that 10
                // US$ is worth below.
                ShiftClosure.CurrencyRate(it.code, if (it.isBase) 10_000L else Money.parseScaled(rates.getValue(it.code), 4))
            }
            val rateOf = currencies.associate { it.code to it.rateMinor }

            // doOpen: 100.000 Gs. and 20 US$ of funds, a provisional shift -1, then the drain.
            val cashier = Caches.users().first { it.id == session.userId }
            val funds = mapOf("PYG" to "100000", "USD" to "20")
            // Each cached currency gets a fund line, and a currency missing from funds opens with
            // "0".
            val open = OpenShiftRequest(cashier.id, currencies.map { ShiftFundDto(it.code, funds[it.code] ?: "0") })
            // A provisional shift with id -1 and no closing time, built from the session and the
            // chosen cashier.
            val local = ShiftDto(-1, session.branchId, cashier.id, cashier.fullName, session.userId, session.fullName,
                Instant.now().toString(), null, open.funds)
            enqueueShift("OPEN", "create", json.encodeToString(open), json.encodeToString(local))
            // The shift is cached before the drain, so the register counts as open even before the
            // server answers.
            Caches.replaceShift(local)
            runBlocking { OutboxProcessor.drain(api) }
            val shift = Caches.shift()!!
            // The drain replaced the provisional -1 with the id of the single shift the server
            // stored.
            assertEquals(server.store.shifts.single().id, shift.id, "the cached shift takes the server's id")

            // A 120.000 Gs. book paid with 10 US$ (73.000 Gs.) and 50.000 Gs.: 3.000 Gs. of change.
            val book = Caches.products().first { it.sku == "LIB-001" }
            val variant = book.variants.single()
            // Quantity 100 is one unit, matching the "1" in the request line. The price is the
            // cached product price parsed into minor units.
            val sale = LocalSale(
                listOf(LocalSaleLine(variant.id, variant.sku, book.name, null, null, book.unit, 100,
                    Money.parseScaled(book.price.amount), SaleMath.IVA_5)),
                listOf(LocalSalePayment("cash", "USD", 10_00, rateOf.getValue("USD")),
                    LocalSalePayment("cash", "PYG", 50_000_00, rateOf.getValue("PYG"))),
                "cash",
            )
            val uuid = UUID.randomUUID().toString()
            val request = SaleRequest(null, "cash", listOf(SaleLineRequest(variant.id, "1")),
                sale.payments.map { SalePaymentRequest(it.method, it.currency, Money.toDecimalString(it.amountMinor)) }, uuid)
            // Ready means Checkout accepted the sale locally and queued it in the outbox, where
            // salesSince finds it for the closure below.
            assertTrue(Checkout.prepare(sale, request, uuid, Caches.company(), "001", session.branchName, null, null) is Checkout.Result.Ready)

            // doClose: the counted cash, the local closure from the sales since the open, then the drain.
            val counted = mapOf("PYG" to "147000", "USD" to "30")
            // Counted PYG is 100.000 of funds plus the 50.000 received minus 3.000 of change,
            // which is 147.000. USD is 20 of funds plus the 10 received, which is 30.
            val close = CloseShiftRequest(currencies.map { ShiftFundDto(it.code, counted[it.code] ?: "0") }, "0", "0", null)
            val closure = ShiftClosure.compute(
                shift, Outbox.salesSince(Instant.parse(shift.openedAt)).map(ShiftClosure::contributionOf), currencies,
                currencies.associate { it.code to Money.parseScaled(counted[it.code] ?: "0") }, 0, null, session.fullName,
                OffsetDateTime.now().toString(),
            )
            enqueueShift("CLOSE", "update", json.encodeToString(close), json.encodeToString(closure))
            // The cached shift is cleared as the register closes, before the CLOSE reaches the
            // server.
            Caches.replaceShift(null)
            val drained = runBlocking { OutboxProcessor.drain(api) }
            // Two entries sent, the sale and the CLOSE, and none left.
            assertEquals(OutboxProcessor.Result(2, emptyList(), 0), drained)

            val onServer = server.store.closures.single().dto
            assertEquals(shift.id, onServer.shiftId)
            val localCash = closure.lines.filter { it.kind == "cash" }.associate { it.currency to it.expectedAmount }
            val serverCash = onServer.lines.filter { it.kind == "cash" }.associate { it.currency to it.expectedAmount }
            assertEquals("147000.00", localCash["PYG"])
            assertEquals("30.00", localCash["USD"])
            // The server recomputes the expected cash per currency, and its figures must equal the
            // local ones.
            assertEquals(serverCash, localCash)
            assertEquals(onServer.differencePyg, closure.differencePyg)
            // Counted equals expected in both currencies, so the difference in guaraníes is zero.
            assertEquals(0, Money.parseScaled(onServer.differencePyg))
        }
    }

    @Test
    fun `the closing PIN gate asks the server online and the cached digest offline`() {
        val signed = TestData.signIn("cajero")
        val api = signed.api
        val userId = SessionStore.session!!.userId
        signed.server.use {
            // Online, a wrong PIN returns the server's refusal text, and nothing is stored for the
            // user.
            assertEquals("PIN incorrecto", runBlocking { PinVerifier.verify(api, "0000") })
            assertNull(SessionStore.cachedPinHash(userId), "a refused PIN is not cached")
            // A null result means the PIN passed. A PIN that passes online leaves a digest in
            // SessionStore for later offline checks.
            assertNull(runBlocking { PinVerifier.verify(api, "4321") })
            assertNotNull(SessionStore.cachedPinHash(userId))
        }
        // Server stopped: the verify call is offline.
        assertNull(runBlocking { PinVerifier.verify(api, "4321") })
        assertEquals(I.get("caja.pin.incorrecto"), runBlocking { PinVerifier.verify(api, "0000") })
        SessionStore.clearPersisted()
        // Once the persisted data is cleared there is no digest, so even the right PIN gets the
        // cannot-verify message.
        assertEquals(I.get("caja.pin.sinverificar"), runBlocking { PinVerifier.verify(api, "4321") }, "no digest: nothing passes offline")
    }

    @Test
    fun `a register opened while the screen's shift check is out stays open when the late answer says there is none`() {
        val signed = TestData.signIn("admin")
        val slow = TestData.HoldingServer("/api/v1/shift") // answers "no open shift" once released
        val synced = CountDownLatch(1)
        // The listener counts the latch down when the log reports the end of the app's first full
        // sync.
        Log.addListener { if ("Full sync finished" in it) synced.countDown() }
        signed.server.use {
            val app = startApp()
            try {
                // Waits for the first sync against the normal stub, so its answers are in before
                // the URL is switched.
                waitFor("the first sync") { synced.count == 0L }
                // From here on the app talks to the holding server, so the screen's shift check
                // waits until release is counted down.
                ConfigStore.serverUrl = slow.baseUrl
                // button yields null until the node exists, so click's fx block returns null and
                // waitFor tries again. Once the button is fired the block returns Unit and the
                // wait ends.
                fun button(text: String) = nodes(app.scene.root).filterIsInstance<Button>().firstOrNull { it.text == text }
                // Screens in a scroll pane show their nodes only once skinned, on a later pulse.
                fun click(text: String) = waitFor(text) { fx { button(text)?.fire() } != null }
                click(I.get("nav.caja.apertura")) // the screen asks for the open shift
                click(I.get("caja.abrir")) // opened before the answer comes
                // The register opened locally with the provisional id while the shift check is
                // still held.
                assertEquals(-1, Caches.shift()?.id)
                slow.release.countDown()
                waitFor("the late answer") { slow.answered.count == 0L }
                // The sleep and the empty fx block give the late answer time to be handled on the
                // FX thread before the cached shift is read.
                Thread.sleep(500)
                fx { }
                assertEquals(-1, Caches.shift()?.id, "the queued OPEN wins over the late answer")
                // The OPEN entry is still queued, so the register stays open locally.
                assertTrue(Outbox.hasPendingShift())
            } finally {
                // The app is stopped on the FX thread and the holding server closed, whether or
                // not the assertions passed.
                fx { app.stop() }
                slow.close()
            }
        }
    }
}
