package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I

/**
 * PIN dialog check. Submits the PIN for verification and closes the handle +
 * invokes [onAuthorized] on success, or shows the returned failure message on
 * the dialog's error line.
 */
private suspend fun verifyPinDialog(
    app: App,
    pin: String,
    handle: ModalHost.Handle,
    onAuthorized: () -> Unit,
    pad: PinPad,
) {
    try {
        val error = app.api.verifyPin(pin)
        if (error == null) {
            // Close before the callback runs; on a returned error or exception the dialog stays
            // open.
            handle.close()
            onAuthorized()
        } else {
            pad.setError(error)
        }
    } catch (e: Exception) {
        Log.error("pin", "show failed", e)
        // An exception without a message shows the offline banner text.
        pad.setError(e.message ?: I.get("offline.banner"))
    }
}
