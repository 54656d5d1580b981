/*
 * Checks a PIN from a CajaScreen pad with PinVerifier, switching to Mode.CIERRE on success and
 * showing rejections or exceptions as pad errors.
 */
package com.selrenor.pos.ui.caja

import com.selrenor.pos.diag.Log
import com.selrenor.pos.session.PinVerifier
import com.selrenor.pos.ui.components.PinPad
import kotlin.jvm.internal.Ref

/**
 * Fails like an unset lateinit property if the ref's element is still null.
 */
private fun padOf(pad: Ref.ObjectRef<PinPad>): PinPad =
    pad.element ?: throw UninitializedPropertyAccessException("lateinit property pad has not been initialized")

private suspend fun CajaScreen.gateCheck(pin: String, pad: Ref.ObjectRef<PinPad>) {
    try {
        val err = PinVerifier.verify(app.api, pin)
        if (err != null) padOf(pad).setError(err)
        else setMode(CajaScreen.Mode.CIERRE)
    } catch (e: Exception) {
        Log.error("caja", "gate failed", e)
        padOf(pad).setError(errorText(e))
    }
}
