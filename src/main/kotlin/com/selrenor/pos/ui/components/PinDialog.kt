package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import kotlinx.coroutines.launch

/**
 * Presents a [PinPad] and, on a full 4-digit PIN, verifies it through the API.
 * The pad stays open with an inline error on a rejected PIN or a failed request.
 */
object PinDialog {

    /** Shows the dialog; [onAuthorized] runs only after the PIN is accepted,
     *  at which point the dialog closes itself. */
    fun show(app: App, title: String, onAuthorized: () -> Unit) {
        // Both are lateinit because the pad's callback closes the modal and sets the pad's error,
        // yet the handle exists only once the pad has been shown.
        lateinit var handle: ModalHost.Handle
        lateinit var pad: PinPad

        pad = PinPad { pin ->
            app.scope.launch {
                try {
                    val err = app.api.verifyPin(pin)
                    if (err == null) {
                        // Closing before the callback means whatever onAuthorized opens is never
                        // covered by this dialog.
                        handle.close()
                        onAuthorized()
                    } else {
                        pad.error = err
                    }
                } catch (e: Exception) {
                    Log.error("pin", "show failed", e)
                    // A failure with no message falls back to the offline text, so the pad always
                    // shows some error.
                    pad.error = e.message ?: I.get("offline.banner")
                }
            }
        }
        handle = app.modal.show(title, pad, maxWidth = 360.0)
    }
}
