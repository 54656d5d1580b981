/*
 * Drives the API client and SyncService against an in-process stub server to check how sign-in,
 * sign-out, refused calls and a lost server show up in the cached data the screens read. Each test
 * points an ApiClient at a server, signs in through login or TestData.signIn, runs fullSync and
 * reads the results back out of Caches. Caches is used through its name with no instance, so its
 * contents carry from one test to the next, and tests empty or seed the sections they assert on. A
 * sync Result tells three outcomes apart: online with no error, online with an error when the
 * server refuses, and offline when the server cannot be reached. The last test feeds rates
 * straight into Caches with no server.
 */
package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CurrencyDto
import com.selrenor.pos.api.ExchangeRateDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.stub.StubStore
import com.selrenor.pos.sync.SyncService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J3/J4/J6: sign-in and the first sync, sign-out, the offline state, and permission refusals as the client meets them. */
class LoginSyncTest {
    /**
     * Runs the suspend block to completion, requires it to throw ApiException and returns that
     * exception's status, so a refusal can be asserted as a number.
     */
    private fun status(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }.status

    @Test
    fun `a wrong password and tokenless calls are refused, then sign-in and the first sync fill the caches the screens read`() {
        // use closes the stub server when the block ends, even when an assertion throws.
        StubServer.startInProcess().use { server ->
            TestData.reset()
            // These three sections are emptied so that the assertions below depend on this test's
            // sync alone.
            Caches.replaceUsers(emptyList())
            Caches.replaceAccounts(emptyList())
            Caches.replaceCurrencies(emptyList(), emptyList())
            ConfigStore.serverUrl = server.baseUrl
            // The client takes its base URL from a lambda over ConfigStore.serverUrl rather than
            // from a fixed string.
            val api = ApiClient { ConfigStore.serverUrl }

            // A wrong password gives 401 and leaves the client without a token, so the next call
            // goes out tokenless.
            assertEquals(401, status { api.login("cajero", "wrong", 1) })
            assertNull(api.token)
            assertEquals(401, status { api.session() })
            // A sync without a token reaches the server and is refused. Both the error and the
            // empty product cache are checked, so a refusal is not taken for being offline and
            // leaves nothing half-written.
            val refused = runBlocking { SyncService.fullSync(api) }
            assertTrue(refused.online && refused.error != null, "a refused sync reports an error, not offline")
            assertTrue(Caches.products().isEmpty(), "a refused sync writes nothing")

            // As LoginScreen does: login, keep the session, then the first sync.
            val login = runBlocking { api.login("cajero", "cajero123", 1) }
            SessionStore.session = login.session
            SessionStore.persist(login.token, login.expiresAt, login.session)
            assertEquals("cajero", runBlocking { api.session() }.username)
            // Equality with Result(online = true) means the sync finished with no error set.
            assertEquals(SyncService.Result(online = true), runBlocking { SyncService.fullSync(api) })

            val remera = Caches.products().first { it.sku == "REM-001" }
            assertEquals(6, remera.variants.size)
            assertEquals(listOf("GOR-001", "LIB-001", "REM-001", "TEL-LINO"), Caches.products().map { it.sku }.sorted())
            // Stock is keyed by variant id and held as a decimal string.
            assertEquals("10", Caches.stock()[remera.variants.first().id])
            assertEquals("001", Caches.branches().single { it.id == login.session.branchId }.establishmentCode)
            assertEquals("12345678", Caches.company()?.timbrado)
            assertEquals(listOf("PYG", "BRL", "USD"), Caches.currencies().map { it.code })
            // compareTo ignores BigDecimal scale, so a cached "7300.0000" equals 7300 where equals
            // would not.
            assertEquals(0, Caches.rates().getValue("USD").toBigDecimal().compareTo(7300.toBigDecimal()))
            assertTrue(Caches.customers().any { it.name == "Comercial Sur S.R.L." && it.creditEnabled })
            assertTrue(Caches.users().any { it.id == login.session.userId })
            assertEquals(listOf("CAJA-001"), Caches.accounts().map { it.number })
            // A fresh sync leaves no open shift cached.
            assertNull(Caches.shift())
        }
    }

    @Test
    fun `sign-out drops the token even with the server down, and a sync with the server stopped reports offline`() {
        // TestData.signIn returns a running stub server and a client already signed in to it.
        val signed = TestData.signIn("cajero")
        val api = signed.api
        signed.server.use { server ->
            val token = api.token
            runBlocking { api.logout() }
            assertNull(api.token)
            // A second client carrying the old token shows that logout ended the session on the
            // server, not only in this client.
            val old = ApiClient { server.baseUrl }.also { it.token = token }
            assertEquals(401, status { old.session() }, "the server ended the session")
            // Signs back in so that the client holds a token when use stops the server at the end
            // of this block.
            runBlocking { api.login("cajero", "cajero123", 1) }
        }
        // The server is stopped now, so logout throws OfflineException. The token is still
        // expected to be gone afterwards.
        assertThrows(OfflineException::class.java) { runBlocking { api.logout() } }
        assertNull(api.token, "the local sign-out happens even when the server is down")

        // Nothing syncs here while the server is up. The products asserted after this sync are the
        // ones already cached, and the offline result must leave them in place.
        val offline = runBlocking { SyncService.fullSync(api) }
        assertFalse(offline.online, "the offline banner's flag")
        assertTrue(Caches.products().isNotEmpty(), "an offline sync keeps the cache")
    }

    @Test
    fun `a 403 skips a section the role cannot read, and a cashier syncs but is refused the reports`() {
        val server = StubServer.startInProcess()
        // Adds a user with the seller role to the stub's store before signing in as that user.
        server.store.users += StubStore.User(900, "vendedor", "vendedor123", "0000", "Vera Vendedora", "seller", "Vendedor", emptyList())
        // A marker user with id 77. The seller's sync is refused the users read, so the marker
        // must survive it.
        Caches.replaceUsers(listOf(UserDto(77, "Antes de sincronizar")))
        val seller = TestData.signIn("vendedor", server = server)
        seller.server.use {
            // The users and accounts reads need "caja": skipped, the rest applied.
            assertEquals(SyncService.Result(online = true), runBlocking { SyncService.fullSync(seller.api) })
            // The users section was skipped rather than cleared: only the marker remains.
            assertEquals(listOf(77), Caches.users().map { it.id })
            // The company section is still applied during the same sync.
            assertNotNull(Caches.company())
        }

        val cashier = TestData.signIn("cajero")
        cashier.server.use {
            assertEquals(SyncService.Result(online = true), runBlocking { SyncService.fullSync(cashier.api) })
            // The cashier's sync succeeded, yet both report calls are refused with 403.
            assertEquals(403, status { cashier.api.reportClosures(null, null, null) })
            assertEquals(403, status { cashier.api.salesByProduct(null, null, null) })
        }
    }

    @Test
    fun `of several rates sent for a currency the cache keeps the latest effective one`() {
        TestData.reset()
        // The two USD rates are listed with 7400.0000 first. 7400.0000 also has the later
        // effective time, while 7300.0000 is older, so 7400.0000 is kept because of its time and
        // not because of its place in the list.
        Caches.replaceCurrencies(
            listOf(CurrencyDto(1, "PYG", "Gs.", "Guaraní", "py", 0, true), CurrencyDto(2, "USD", "US$", "Dólar", "us", 2, false)),
            listOf(ExchangeRateDto("USD", "7400.0000", "2026-12-12T10:00:00Z"), ExchangeRateDto("USD", "7300.0000", "2026-12-01T10:00:00Z")),
        )
        assertEquals(mapOf("USD" to "7400.0000"), Caches.rates())
    }
}
