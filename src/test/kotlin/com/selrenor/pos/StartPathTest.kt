/*
 * Checks start-up against a real cache file and the program's message bundle. The first test calls
 * Db.reset, deletes the database file and calls Db.init, then drives SessionStore through three
 * states in order (none, live, expired) on that same cache. The second scans the Kotlin sources
 * for message keys and looks each one up in the bundle.
 */
package com.selrenor.pos

import com.selrenor.pos.api.SessionDto
import com.selrenor.pos.cache.Db
import com.selrenor.pos.cache.Schema
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.session.SessionStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.ResourceBundle

/** Start-up: a fresh data folder gets the v8 cache, then a stored session is restored or wiped for the login. */
class StartPathTest {
    /**
     * The id 2 here matches the id given to cachePinHash and cachedPinHash below.
     */
    private val session = SessionDto(2, "cajero", "Carla Cajera", "CC", listOf("cashier"), "Cajero", listOf("caja"), 1, "Casa central")

    @Test
    fun `a fresh data folder gets the cache, and only a live session is restored`() {
        Db.reset()
        Files.deleteIfExists(AppPaths.databaseFile)
        // The file was deleted just before, so these checks show init building the whole schema
        // from nothing.
        Db.init()
        assertTrue(Files.exists(AppPaths.databaseFile))
        assertTrue(Db.withConnection { Schema.missingTables(it) }.isEmpty())
        assertNull(SessionStore.restore(), "no stored session: login")

        // The expiry is one hour ahead, written as an ISO-8601 instant string, so restore gives
        // the token back.
        SessionStore.persist("tok", Instant.now().plusSeconds(3600).toString(), session)
        assertEquals("tok", SessionStore.restore()?.token)

        // The PIN is cached before persisting a session that expired one second ago, so the last
        // assert can show restore dropping the PIN along with the session.
        SessionStore.cachePinHash(2, "1234")
        SessionStore.persist("tok", Instant.now().minusSeconds(1).toString(), session)
        assertNull(SessionStore.restore(), "expired session: login")
        assertNull(SessionStore.cachedPinHash(2), "an expired session takes its offline PIN with it")
    }

    @Test
    fun `every i18n key the built sources use is in the bundle`() {
        val bundle = ResourceBundle.getBundle("i18n.messages")
        val src = File("src/main/kotlin")
        // Matches I.get("key") and I["key"] with optional spaces; group 1 is the key, e.g.
        // I["printers.type."] gives "printers.type.".
        val key = Regex("""I(?:\.get\(|\[)\s*"([a-z0-9_.]+)"""")
        val used = src.walk().filter { it.extension == "kt" }
            .flatMap { f -> key.findAll(f.readText()).map { it.groupValues[1] } }.toSet()
        assertTrue(used.isNotEmpty(), "sources not found in $src")
        // A key ending in "." is a prefix the code completes, e.g. "printers.type." + the enum name.
        val missing = used.filterNot { k -> if (k.endsWith(".")) bundle.keySet().any { it.startsWith(k) } else bundle.containsKey(k) }
        // Comparing with an empty list puts the sorted missing keys in the failure message.
        assertEquals(emptyList<String>(), missing.sorted())
        assertNotNull(bundle.getString("app.title"))
    }
}
