package com.selrenor.pos.session

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I

/**
 * PIN gate. Verifies PINs against the backend when online; when it answers "offline", falls back
 * to the cached LocalPin hash of the logged-in user's own PIN.
 */
object PinVerifier {
    /**
     * @return null when [pin] is accepted, or the localised error message to show.
     */
    suspend fun verify(api: ApiClient, pin: String): String? {
        // Only OfflineException triggers the local fallback; any other failure from the backend
        // propagates to the caller.
        val online = try {
            api.verifyPin(pin)
        } catch (_: OfflineException) {
            return verifyLocally(pin)
        }
        // A PIN the server accepted is the logged-in user's own, so its digest is cached for the
        // offline fallback.
        if (online == null) SessionStore.session?.let { SessionStore.cachePinHash(it.userId, pin) }
        return online
    }

    private fun verifyLocally(pin: String): String? {
        val userId = SessionStore.session?.userId
        val cached = userId?.let { SessionStore.cachedPinHash(it) }
        // No session, or a digest cached for another user, both end here, so offline only the
        // logged-in user's own PIN can pass.
        if (cached == null) {
            Log.warn("caja", "Offline PIN gate: no cached digest for user $userId")
            return I.get("caja.pin.sinverificar")
        }
        return if (LocalPin.verify(cached, pin)) null else I.get("caja.pin.incorrecto")
    }
}
