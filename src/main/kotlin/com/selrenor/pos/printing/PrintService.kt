/*
 * Chooses a printer binding for each document type, lays out the ticket at that binding's paper
 * width, and sends it through one of three routes. Each public print call ends in dispatch.
 * Dispatch launches a coroutine in the app scope, runs rendering and I/O on the IO dispatcher, and
 * reports success or failure as a toast. When no binding is found, the user gets a not-configured
 * toast instead.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.App
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.MovementDto
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Builds receipts and dispatches them to the printer configured for the document type. */
object PrintService {

    /** Prints an invoice on the simple-invoice printer, or on the full-invoice printer if only that one is configured. */
    fun printInvoice(app: App, invoice: InvoicePreviewDto) {
        val simpleBinding = PrinterBinding.load(PrintType.SIMPLE_INVOICE)
        val fullBinding = PrinterBinding.load(PrintType.FULL_INVOICE)
        // Both bindings are loaded first. The simple-invoice binding wins when both exist; the
        // full-invoice layout is used only when the simple binding is null.
        when {
            simpleBinding != null ->
                dispatch(app, simpleBinding,
                    TicketLayout.simpleInvoice(invoice, TicketLayout.columns(simpleBinding.paperWidthMm)))
            fullBinding != null ->
                dispatch(app, fullBinding,
                    TicketLayout.fullInvoice(invoice, TicketLayout.columns(fullBinding.paperWidthMm)))
            else -> app.toast.show(I.get("print.notconfigured"))
        }
    }

    fun printMovement(app: App, movement: MovementDto) {
        val binding = PrinterBinding.load(PrintType.MOVEMENT)
        if (binding == null) {
            app.toast.show(I.get("print.notconfigured"))
            return
        }
        dispatch(app, binding, TicketLayout.movement(movement, TicketLayout.columns(binding.paperWidthMm)))
    }

    /**
     * This takes the binding as given instead of loading one by type.
     */
    fun printTest(app: App, binding: PrinterBinding) {
        dispatch(app, binding, TicketLayout.testPage(binding.printerName, TicketLayout.columns(binding.paperWidthMm)))
    }

    private fun dispatch(app: App, binding: PrinterBinding, doc: TicketDoc) {
        // Dispatch returns at once; the print runs later in app.scope, so callers never see render
        // or send errors.
        app.scope.launch {
            try {
                val message = withContext(Dispatchers.IO) {
                    when {
                        // The PDF route wins whenever the driver is PDF or the printer name equals
                        // PDF_PRINTER, even when the driver is ESCPOS.
                        binding.driver == PrintDriver.PDF || binding.printerName == PrinterRegistry.PDF_PRINTER -> {
                            val file = PdfRenderer.render(doc, binding.paperWidthMm)
                            PdfRenderer.open(file)
                            I.get("print.pdf.saved", file.fileName.toString())
                        }
                        binding.driver == PrintDriver.ESCPOS -> {
                            val bytes = EscPosRenderer.render(doc)
                            EscPosRenderer.send(binding.printerName, bytes)
                            I.get("print.sent", binding.printerName)
                        }
                        else -> {
                            // SYSTEM ends up here, as would any other driver value.
                            SystemPrintRenderer.print(binding.printerName, doc)
                            I.get("print.sent", binding.printerName)
                        }
                    }
                }
                // This runs after withContext returns, back on the scope's own dispatcher.
                app.toast.show(message)
            } catch (e: CancellationException) {
                // A cancelled scope is no print failure.
                throw e
            } catch (e: Exception) {
                // Any exception from rendering or sending lands here. The toast shows its message,
                // or the class name when the message is null.
                Log.error("printing", "dispatch failed", e)
                app.toast.show(I.get("print.error", e.message ?: e.javaClass.simpleName))
            }
        }
    }
}
