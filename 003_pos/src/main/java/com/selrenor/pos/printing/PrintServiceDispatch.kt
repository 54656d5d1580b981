/*
 * Builds a message for a bound printer on the IO dispatcher and shows it as a toast. Any failure
 * except cancellation is logged under "printing" and shown as a localized error toast.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.App
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun dispatchPrint(app: App, binding: PrinterBinding, doc: TicketDoc) {
    try {
        val msg = withContext(Dispatchers.IO) { buildMessage(binding, doc) }
        app.toast.show(msg)
    } catch (e: CancellationException) {
        // A cancelled caller is no print failure.
        throw e
    } catch (e: Exception) {
        Log.error("printing", "dispatch failed", e)
        // Falls back to the exception's class name when it has no message.
        app.toast.show(I.get("print.error", e.message ?: e.javaClass.simpleName))
    }
}
