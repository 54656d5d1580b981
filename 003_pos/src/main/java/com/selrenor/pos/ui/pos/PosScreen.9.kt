/*
 * Runs the point-of-sale flow around a mutable cart of CartLine entries, each of which derives its
 * price, subtotal and stock state from its product and the stock captured when it was added. After
 * a sale, showInvoiceDialog turns an InvoicePreviewDto into a modal holding the legal header, a
 * line table, tax totals and payments, with a print action and a new-sale action. Both the
 * new-sale button and closing the modal call resetSale. errorText maps exceptions to the text
 * shown to the user.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.input.KeyEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Point-of-sale screen: article search, cart and payment.
 */
class PosScreen(private val app: App, private val shell: AppShell) {

    /** Cart line. [stock] is null for services. [existencia] is captured when adding. */
    internal class CartLine(
        val product: Product,
        var qty: Int = 1,
        val stock: Int?,
        val existencia: Double = 0.0,
    ) {
        val price get() = product.price
        /**
         * Recomputed on every read from the product price, so a price change on the product shows
         * up here; e.g. price 1500 and qty 3 give 4500.
         */
        val subtotal get() = price * qty
        /**
         * Services and lines without a known stock never warn; stock 0 or below gives the
         * zero-stock message; otherwise the cap message appears once qty reaches stock, e.g. stock
         * 5 with qty 5 warns and qty 4 gives null.
         */
        fun stockWarning(): String? =
            if (product.isService || stock == null) null
            else if (stock <= 0) I.get("pos.stock.cero")
            else if (qty >= stock) I.get("pos.stock.tope", stock) else null

        /**
         * Unlike stockWarning, services and lines with null stock count as at the limit; e.g.
         * stock 3 with qty 3 is true.
         */
        val atStockLimit: Boolean get() = product.isService || stock == null || qty >= stock
    }

    private val cart = mutableListOf<CartLine>()
    private var pollJob: Job? = null
    private var searchJob: Job? = null
    private val scanField = TextField()
    private val searchField = TextField()

    /** Area key filter (F2/F3/F4/F6/F8) on the scene; removed when the scene changes. */
    private var keyFilter: ((KeyEvent) -> Unit)? = null

    /** Shows the invoice with actions and resets the flow only when the user
     *  closes the modal (onClosed). */
    private fun showInvoiceDialog(invoice: InvoicePreviewDto) {
        // Declared before the modal exists so the new-sale button can capture it; it is assigned
        // from app.modal.show, which returns before any click can run that lambda.
        var handle: Any? = null
        val table = GridPane().apply {
            hgap = 6.0
            // Header order must match the value order below: quantity, description, unit price,
            // IVA, subtotal, so indices 2 and 4 are the amount columns.
            val heads = listOf(
                I.get("pos.venta.th.cant"), I.get("pos.venta.th.desc"), I.get("pos.venta.th.punit"),
                I.get("pos.venta.th.iva"), I.get("pos.venta.th.subtotal"),
            )
            heads.forEachIndexed { col, h ->
                add(Label(h.uppercase()).apply { styleClass += "table-head" }, col, 0)
            }
            // Grid row 0 holds the headers, so invoice line n goes to row n + 1.
            invoice.lines.forEachIndexed { row, l ->
                listOf(l.qty, l.description, l.unitPrice, l.iva, l.subtotal).forEachIndexed { col, text ->
                    add(Label(text).apply {
                        styleClass += "table-cell"
                        // Amount columns aligned to the right.
                        if (col == 2 || col == 4) alignment = Pos.CENTER_RIGHT
                        // Lets the label fill its cell so the right alignment of amount columns
                        // takes effect.
                        maxWidth = Double.MAX_VALUE
                    }, col, row + 1)
                }
            }
        }
        // Exact string match: any other condition, null included, takes the cash path with
        // payments and change.
        val credit = invoice.condition == "Crédito"
        val facturaKey = if (credit) "pos.venta.factura.credito" else "pos.venta.factura"
        val legalBox = VBox(8.0)
        legalBox.children += Label(I.get(facturaKey, invoice.invoiceNumber, invoice.timbrado))
            .apply { styleClass += "xbold" }
        legalBox.children += Ui.muted(
            "${invoice.company.legalName} · RUC ${invoice.company.ruc} · ${invoice.branchName}" +
                (invoice.company.validUntil?.let { " · Vigencia $it" } ?: ""), "body2").apply { isWrapText = true }
        // A null condition is shown as "Contado".
        legalBox.children += Label(I.get("pos.venta.cliente",
            invoice.customerName, invoice.customerDoc, invoice.condition ?: "Contado"))
            .apply { styleClass += "body2"; isWrapText = true }
        legalBox.children += table
        legalBox.children += Label(I.get("pos.venta.iva5", invoice.iva5)).apply { styleClass += "body2" }
        legalBox.children += Label(I.get("pos.venta.iva10", invoice.iva10)).apply { styleClass += "body2" }
        legalBox.children += Label(I.get("pos.venta.total", invoice.total)).apply { styleClass += "xbold" }
        // Summary of payments (or credit condition without payments).
        if (credit) {
            legalBox.children += Ui.muted(I.get("pos.venta.sinpagos"), "body2")
        } else {
            invoice.payments.forEach { legalBox.children += Ui.muted(it, "body2") }
            legalBox.children += Label(I.get("pos.venta.vuelto", invoice.change)).apply { styleClass += "body2" }
        }
        // The trailing lambda is the onClosed callback, so closing the modal by any route also
        // resets the sale.
        handle = app.modal.show(I.get("pos.venta.title"), legalBox,
            listOf(
                Ui.outlined(I.get("pos.venta.imprimir")).apply {
                    graphic = Icons.label("\ue8ad", 16.0)
                    setOnAction {
                        Ui.toast(Toast.INFO, I.get("print.title"))
                        // Printing runs in the app coroutine scope so the dialog stays responsive,
                        // and the result toast replaces the info toast shown just before.
                        app.scope.launch {
                            val ok = app.print.printInvoice(invoice.invoiceId, "FRONTEND")
                            Ui.toast(if (ok) Toast.SUCCESS else Toast.ERROR,
                                if (ok) I.get("print.ok") else I.get("print.error"))
                        }
                    }
                },
                Ui.contained(I.get("pos.venta.nueva")).apply {
                    // The cast to ModalHandle is nullable, so close is skipped if show returned
                    // some other type, while resetSale still runs.
                    setOnAction { (handle as? ModalHost.ModalHandle)?.close(); resetSale() }
                },
            ),
            maxWidth = 560.0,
        ) { resetSale() }
    }

    /** Normalizes the error to the message for the user: offline → i18n, ApiException → its backend message. */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
