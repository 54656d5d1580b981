package com.selrenor.pos.session

import com.selrenor.pos.api.SessionDto
import com.selrenor.pos.cache.ConfigStore
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Holds the authenticated session. The token and the session **persist** in [ConfigStore] via
 * [persist], with the **Argon2id LocalPin digest** of the logged-in user's PIN cached for the
 * offline fallback — so a restart inside the token's lifetime restores the session and a user
 * can verify their own PIN while the backend is unreachable.
 */
object SessionStore {
    /**
     * Volatile so a session set or cleared on one thread is seen by others reading permissions.
     */
    @Volatile
    var session: SessionDto? = null

    private val json = Json { ignoreUnknownKeys = true }

    val permissions: Set<String> get() = session?.permissions?.toSet() ?: emptySet()

    fun has(permission: String): Boolean = permission in permissions

    /**
     * Clears memory only; persisted token, session and PIN digest survive until clearPersisted.
     */
    fun clear() {
        session = null
    }

    /** Persists the token (+ `expiresAt`) and the session DTO. */
    fun persist(token: String, expiresAt: String, session: SessionDto) {
        ConfigStore.set("authToken", token)
        ConfigStore.set("authExpiresAt", expiresAt)
        persistSession(session)
    }

    /** Persists the session DTO alone. */
    fun persistSession(session: SessionDto) {
        ConfigStore.set("authSession", json.encodeToString(SessionDto.serializer(), session))
    }

    data class Saved(val token: String, val session: SessionDto)

    /** The persisted session if the token is unexpired and the session decodes, else clears it and returns null. */
    fun restore(): Saved? {
        val token = ConfigStore.get("authToken") ?: return null
        /**
         * An unparseable expiry becomes null, which restore treats as expired.
         */
        val expires = ConfigStore.get("authExpiresAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val sess = ConfigStore.get("authSession")?.let {
            runCatching { json.decodeFromString(SessionDto.serializer(), it) }.getOrNull()
        }
        /**
         * All three must hold: expiry readable, session decodable, expiry still in the future;
         * anything else wipes the stored state, including the PIN digest.
         */
        return if (expires != null && sess != null && expires.isAfter(Instant.now())) {
            Saved(token, sess)
        } else {
            clearPersisted(); null
        }
    }

    fun clearPersisted() {
        ConfigStore.remove("authToken")
        ConfigStore.remove("authExpiresAt")
        ConfigStore.remove("authSession")
        // The PIN digest goes with the session so a logged-out terminal keeps no offline
        // credential.
        ConfigStore.remove("pinHash")
        ConfigStore.remove("pinHashUserId")
    }

    /** Caches the Argon2id digest of the logged-in user's own [pin] for the offline PIN gate. */
    fun cachePinHash(userId: Int, pin: String) {
        // Digest is written before its owner id; cachedPinHash returns null until both are present
        // and the id matches.
        ConfigStore.set("pinHash", LocalPin.hash(pin))
        ConfigStore.set("pinHashUserId", userId.toString())
    }

    /**
     * The cached Argon2id digest of [userId]'s PIN, or null if none is cached for that user (so the
     * offline PIN gate can verify only the logged-in user's own PIN).
     */
    fun cachedPinHash(userId: Int): String? {
        // A missing or non-numeric owner id means no digest is usable, even if pinHash exists.
        val cachedUser = ConfigStore.get("pinHashUserId")?.toIntOrNull() ?: return null
        if (cachedUser != userId) return null
        return ConfigStore.get("pinHash")
    }
}
