package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CreditReleaseRequest
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I

import javafx.scene.control.TextField

/**
 * Credit release authorized by username and PIN. On success the dialog is closed and
 * the returned [CustomerDto] is handed to [onAuthorized]; on failure the error is shown
 * on [pad].
 */
private suspend fun authorizeCredit(
    app: App,
    customerId: Int,
    username: TextField,
    pin: String,
    handle: ModalHost.Handle,
    onAuthorized: (CustomerDto) -> Unit,
    pad: PinPad,
) {
    try {
        // Surrounding spaces in the username field are trimmed before sending.
        val resp = app.api.releaseCredit(CreditReleaseRequest(customerId, username.text.trim(), pin))
        // Only reached on success; on failure the dialog stays open to show the error.
        handle.close()
        onAuthorized(resp.customer)
    } catch (e: ApiException) {
        Log.error("credit", "show failed", e)
        pad.setError(e.message)
    } catch (e: Exception) {
        Log.error("credit", "show failed", e)
        // An exception without a message falls back to the offline banner text.
        pad.setError(e.message ?: I.get("offline.banner"))
    }
}
