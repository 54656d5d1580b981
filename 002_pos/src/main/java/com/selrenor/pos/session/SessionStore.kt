package com.selrenor.pos.session

import com.selrenor.pos.api.SessionDto
import com.selrenor.pos.cache.ConfigStore
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Sesión actual y sus permisos; puede guardarse en ConfigStore y recuperarse después.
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

    /** Guarda el token, su vencimiento y la sesión. */
    fun persist(token: String, expiresAt: String, session: SessionDto) {
        ConfigStore["authToken"] = token
        ConfigStore["authExpiresAt"] = expiresAt
        persistSession(session)
    }

    /** Guarda solo la sesión, sin tocar el token. */
    fun persistSession(session: SessionDto) {
        ConfigStore["authSession"] = json.encodeToString(SessionDto.serializer(), session)
    }

    /** Recupera una sesión vigente guardada, o null si no hay o ya venció (en ese caso la borra). */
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
