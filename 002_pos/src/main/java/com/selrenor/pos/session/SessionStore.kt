package com.selrenor.pos.session

import com.selrenor.pos.api.SessionDto
import com.selrenor.pos.cache.ConfigStore
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Current session and its permissions; it can be saved in ConfigStore and restored later.
 */
object SessionStore {

    /**
     * Volatile so a session set or cleared on one thread is seen by readers on other threads.
     */
    @Volatile
    var session: SessionDto? = null

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reads the session once per call; with no session the set is empty, so has() is false for
     * everything.
     */
    val permissions: Set<String> get() = session?.permissions?.toSet().orEmpty()

    fun has(permission: String): Boolean = permission in permissions

    /**
     * Only the in-memory session is cleared; the stored token and session remain until
     * clearPersisted.
     */
    fun clear() {
        session = null
    }

    /** Saves the token, its expiry and the session. */
    fun persist(token: String, expiresAt: String, session: SessionDto) {
        ConfigStore["authToken"] = token
        ConfigStore["authExpiresAt"] = expiresAt
        persistSession(session)
    }

    /** Saves only the session, leaving the token untouched. */
    fun persistSession(session: SessionDto) {
        ConfigStore["authSession"] = json.encodeToString(SessionDto.serializer(), session)
    }

    /** Restores a saved, still-valid session, or null if there is none or it has expired (then it is deleted). */
    fun restore(): Saved? {
        val token = ConfigStore["authToken"] ?: return null
        // A missing or malformed expiry parses to null and is treated as expired.
        val exp = runCatching { Instant.parse(ConfigStore["authExpiresAt"] ?: "") }.getOrNull()
        val sess = runCatching {
            json.decodeFromString(SessionDto.serializer(), ConfigStore["authSession"] ?: "")
        }.getOrNull()
        // The saved data is also deleted when the token exists but the expiry or session is
        // unreadable, or the expiry has passed.
        if (exp == null || sess == null || !exp.isAfter(Instant.now())) {
            clearPersisted()
            return null
        }
        return Saved(token, sess)
    }

    fun clearPersisted() {
        ConfigStore.remove("authToken")
        ConfigStore.remove("authExpiresAt")
        ConfigStore.remove("authSession")
    }

    data class Saved(val token: String, val session: SessionDto)
}
