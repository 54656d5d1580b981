package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.model.Units
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox

class PosScreen(internal val app: App) {

    private val currencies = Caches.currencies()

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()
    internal var customer: CustomerVM? = null

    // Sale condition: "cash" or "credit".
    internal var condition = "cash"

    // ── Cart ─────────────────────────────────────────────────────────────

    private fun localSaleOf(): LocalSale {
        val lines = cart.map { l ->
            LocalSaleLine(
                variantId = l.variant.id,
                sku = l.variant.sku,
                productName = l.product.name,
                variantSize = l.variant.size,
                variantColorName = l.variant.color,
                unit = l.product.unit,
                qty = if (Units.measured(l.product.unit)) l.qty else l.qty * 100L,
                priceMinor = l.product.priceMinor,
                ivaRateBps = if (l.product.ivaLabel == "10%") SaleMath.IVA_10 else SaleMath.IVA_5,
            )
        }
        // A credit sale records no payments, even if some were entered before the condition
        // changed.
        val locPayments = if (condition == "credit") emptyList() else payments.map { p ->
            val cur = currencies.find { it.code == p.currency }
            // A currency code missing from the cache falls back to a rate of 10000 rather than
            // failing the sale.
            LocalSalePayment(p.method, p.currency, p.amountMinor, cur?.rateMinor ?: 10000L)
        }
        return LocalSale(lines, locPayments, condition)
    }

    /** Establishment code of the session's branch, "001" when it is unknown. */
    private fun establishmentCode(): String {
        val branchId = SessionStore.session?.branchId
        // A missing session or a branch absent from the cache both fall back to "001".
        return Caches.branches().find { it.id == branchId }?.establishmentCode ?: "001"
    }

    private fun resetSale() {
        // Order matters: state is cleared first so the refresh calls below redraw empty views.
        cart.clear(); payments.clear(); customer = null
        condition = "cash"
        clearCreditRequest()
        refreshCobroMode()
        refreshCart(); refreshPayments(); refreshClient()
        selectTab(0)
    }

    // ── Dialogs ──────────────────────────────────────────────────────────


    private fun showInvoiceDialog(invoice: InvoicePreviewDto) {
        // Kept as a var so the button handlers can reach the handle that show() returns.
        var handle: ModalHandle? = null
        // The invoice reports its condition as display text, not the "cash"/"credit" code used by
        // this screen.
        val isCredit = invoice.condition == "Crédito"
        val content = VBox(8.0).apply {
            children += Label(
                I.get(if (isCredit) "pos.venta.factura.credito" else "pos.venta.factura",
                    invoice.invoiceNumber, invoice.timbrado),
            ).apply { styleClass += "xbold" }
            listOf(
                Ui.muted(
                    "${invoice.company.legalName} · RUC ${invoice.company.ruc} · " +
                            "${invoice.branchName}" +
                            (invoice.company.validUntil?.let { " · Vigencia $it" } ?: ""),
                    "body2",
                ).apply { isWrapText = true },
                Label(I.get("pos.venta.cliente", invoice.customerName, invoice.customerDoc,
                    invoice.condition ?: "Contado"))
                    .apply { styleClass += "body2"; isWrapText = true },
                // Itemized lines.
                GridPane().apply {
                    hgap = 6.0
                    listOf(
                        I.get("pos.venta.th.cant"), I.get("pos.venta.th.desc"),
                        I.get("pos.venta.th.punit"), I.get("pos.venta.th.iva"),
                        I.get("pos.venta.th.subtotal"),
                    ).forEachIndexed { c, h ->
                        add(Label(h.uppercase()).apply { styleClass += "table-head" }, c, 0)
                    }
                    invoice.lines.forEachIndexed { r, l ->
                        listOf(
                            l.qty, l.description, l.unitPrice, l.iva, l.subtotal,
                        ).forEachIndexed { c, v ->
                            add(Label(v).apply {
                                styleClass += "table-cell"
                                // Columns 2 and 4 hold the unit price and subtotal, which are
                                // right-aligned.
                                if (c == 2 || c == 4) alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                            }, c, r + 1)
                        }
                    }
                },
                Label(I.get("pos.venta.iva5", invoice.iva5)).apply { styleClass += "body2" },
                Label(I.get("pos.venta.iva10", invoice.iva10)).apply { styleClass += "body2" },
                Label(I.get("pos.venta.total", invoice.total)).apply { styleClass += "xbold" },
            ).forEach { children += it }
            // A credit sale has no payments to list.
            if (isCredit) {
                children += Ui.muted(I.get("pos.venta.sinpagos"), "body2")
            } else {
                invoice.payments.forEach { l -> children += Ui.muted(l, "body2") }
                children += Label(I.get("pos.venta.vuelto", invoice.change)).apply { styleClass += "body2" }
            }
        }
        handle = app.modal.show(
            I.get("pos.venta.title"), content,
            listOf(
                Ui.outlined(I.get("pos.venta.imprimir")).apply {
                    graphic = Icons.label("\ue8ad", 16.0)
                    setOnAction { InvoicePrint.print(app.window, invoice) }
                },
                Ui.contained(I.get("pos.venta.nueva")).apply {
                    // The handle is assigned by show() before any button can be pressed, so the
                    // non-null assertion holds once the dialog is visible.
                    setOnAction { app.modal.close(handle!!) }
                },
            ),
            width = 560.0,
            onClose = { resetSale() },
        )
    }

    /**
     * Offline errors show the banner text; other errors use their message, or the class name when
     * there is none.
     */
    internal fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
