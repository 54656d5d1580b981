package com.selrenor.pos.ui.caja

import com.selrenor.pos.diag.Log
import com.selrenor.pos.ui.components.PinPad

/**
 * PIN check → CIERRE on success; otherwise the error is shown on [pad].
 */
private suspend fun CajaScreen.verifyGate(pin: String, pad: PinPad) {
    try {
        val error = app.api.verifyPin(pin)
        // Null means the PIN was accepted; otherwise the returned text is the error shown.
        if (error == null) setMode(CajaScreen.Mode.CIERRE) else pad.setError(error)
    } catch (e: Exception) {
        Log.error("caja", "gate failed", e)
        pad.setError(errorText(e))
    }
}
