/*
 * Shows a modal asking for an authorizer's username and PIN, then sends both with the customer id
 * as a credit release request. The PinPad callback runs the request in the app's coroutine scope.
 * On success the modal closes and the returned customer goes to the caller; on failure the error
 * is logged and shown on the pad, leaving the modal open.
 */
package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CreditReleaseRequest
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

/**
 * Authorization of a credit sale. Besides the PIN from the PinPad, the
 * authorizer's USERNAME is asked for; both travel in the credit release request.
 */
object CreditAuthDialog {

    fun show(app: App, customerId: Int, customerName: String, onAuthorized: (CustomerDto) -> Unit) {
        // Declared before assignment so the PinPad callback can capture them; handle is set only
        // after the modal is shown.
        lateinit var handle: ModalHost.Handle
        lateinit var pad: PinPad

        val username = TextField().apply { styleClass.add("credit-username") }

        pad = PinPad { pin ->
            // Errors are shown on the PinPad so the user can retry.
            app.scope.launch {
                try {
                    val result = app.api.releaseCredit(
                        CreditReleaseRequest(customerId, username.text.trim(), pin),
                    )
                    // Closing first means onAuthorized runs with the dialog already removed.
                    handle.close()
                    onAuthorized(result.customer)
                } catch (e: ApiException) {
                    Log.error("credit", "show failed", e)
                    pad.error = e.message
                } catch (e: Exception) {
                    Log.error("credit", "show failed", e)
                    // Non-API failures without a message fall back to the offline banner text.
                    pad.error = e.message ?: I.get("offline.banner")
                }
            }
        }

        val body = Ui.muted(I.get("pos.credito.auth.body", customerName), "body2").apply {
            isWrapText = true
        }
        val userLabel = Label(I.get("pos.credito.auth.usuario")).apply { styleClass.add("body2") }
        val userBox = VBox(4.0, userLabel, username)
        val content = VBox(16.0, body, userBox, pad)

        handle = app.modal.show(
            title = I.get("pos.credito.auth.title"),
            content = content,
            maxWidth = 400.0,
        )
        // Focus starts on the username, which is entered before the PIN.
        username.requestFocus()
    }
}
