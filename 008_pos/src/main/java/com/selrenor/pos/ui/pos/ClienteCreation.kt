/*
 * Sends the form's customer to the API, caches the returned customer, appends it to the screen's
 * list and picks it in the modal; failures are logged and shown as a toast.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import com.selrenor.pos.ui.components.ModalHost
import javafx.scene.control.Button
import javafx.scene.control.TextField

internal suspend fun PosScreen.createCustomer(
    name: TextField, doc: TextField, phone: TextField, email: TextField, confirmar: Button, host: ModalHost.Handle,
) {
    try {
        // The document type comes from the raw text: blank gives "none", text with a dash such as
        // "12-3" gives "ruc", anything else gives "ci".
        val created = app.api.createCustomer(
            CreateCustomerRequest(
                name = name.text,
                docType = if (doc.text.isBlank()) "none" else if (doc.text.contains("-")) "ruc" else "ci",
                docNumber = doc.text.trim(),
                phone = phone.text, email = email.text,
            ),
        )
        Caches.upsertCustomer(created)
        customers = customers + created.toVM()
        pickCustomer(host, created.toVM())
    } catch (e: Exception) {
        Log.error("pos", "createCustomer failed", e)
        app.toast.show(errorText(e))
    } finally {
        // Runs after both success and failure, so the confirm button is always usable again.
        confirmar.isDisable = false
    }
}
