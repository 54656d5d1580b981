/*
 * Holds the point-of-sale screen's state: the cart, the chosen customer, the sale condition and
 * the payments recorded so far. Whenever payments change, refreshPayments redraws the payment rows
 * and then calls refreshPayTotals, which also decides whether the confirm button is enabled. The
 * variant picker and the centimetre dialog open through app.modal. Each keeps the handle it gets
 * back in a Ref, so button handlers built before show returns can still reach it. The customer
 * list is loaded in the background through app.api.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PosScreen(private val app: App) {

    /**
     * The whole list is replaced by loadCustomers, never edited in place.
     */
    private var customers: List<CustomerVM> = listOf()

    // ---- cart state ----
    private val cart = mutableListOf<CartLine>()
    /**
     * Null means no customer is chosen, which keeps a credit sale from being confirmed.
     */
    private var customer: CustomerVM? = null
    // Sale condition: "credit" or cash.
    private var condition = "cash"

    // ---- Cobro view ----
    private val payments = mutableListOf<Payment>()

    // ---- nodes refreshed in place ----
    private val paymentsBox = VBox(4.0)
    /**
     * These nodes are built once, so refreshes only swap their children or disabled state.
     */
    private val payTotalsBox = VBox(4.0)
    private val confirmarButton = Ui.contained(I.get("pos.cobro.confirmar"))

    /**
     * Tab labels are refreshed first, then the rows, and the totals last, because the totals also
     * set the confirm button.
     */
    private fun refreshPayments() {
        refreshTabLabels()
        // With no payments, a single muted placeholder replaces the rows.
        paymentsBox.children.setAll(
            if (payments.isEmpty()) listOf(Ui.muted(I.get("pos.cobro.sinpagos"), "body2"))
            else payments.mapIndexed { i, p -> paymentRow(i, p) }
        )
        refreshPayTotals()
    }

    private fun paymentRow(index: Int, p: Payment): Node = HBox(12.0).apply {
        alignment = Pos.CENTER_LEFT
        styleClass.add("bordered")
        padding = Insets(6.0, 10.0, 6.0, 10.0)
        // A card payment gets a fixed label. A cash payment shows its currency, and for any
        // currency other than PYG it also adds " — " and the native amount, formatted with an
        // empty symbol and trimmed. The right-hand label always shows the guaraní amount.
        val label = if (p.method == "card") I.get("pos.cobro.tarjeta.label")
        else I.get("pos.cobro.efectivo", p.currency) +
                if (p.currency != "PYG") " — " + Money.formatNative(p.amountMinor, "").trim() else ""
        children += Label(label).apply { styleClass.add("body2"); maxWidth = Double.MAX_VALUE; HBox.setHgrow(this, Priority.ALWAYS) }
        children += Label(Money.gs(p.amountGsMinor)).apply { styleClass += listOf("bold", "tnum") }
        children += Ui.textButton(if (p.method == "card") I.get("pos.cobro.anular") else I.get("pos.cobro.quitar")).apply {
            // The row index is passed along so the action can tell which payment was clicked.
            setOnAction { onPaymentAction(p, index, it) }
        }
    }

    private fun refreshPayTotals() {
        payTotalsBox.children.setAll(
            Label(I.get("pos.cobro.pagado", Money.gs(paidMinor()))).apply { styleClass.add("body2") },
            Label(I.get("pos.cobro.falta", Money.gs(remainingMinor()))).apply {
                styleClass += listOf("bold", "body2"); style = "-fx-text-fill: -accent;"
            },
            Label(I.get("pos.cobro.vuelto", Money.gs(changeMinor()))).apply { styleClass.add("body2") },
        )
        // Confirm: CRÉDITO requires a customer with credit enabled; CONTADO requires the total covered.
        confirmarButton.isDisable = app.offline.get() || cart.isEmpty() || totalMinor() == 0L ||
                !(if (condition == "credit") customer?.creditEnabled == true else paidMinor() >= totalMinor())
    }

    private fun showVariantPicker(p: PosProduct, variants: List<VariantDto>) {
        // The modal handle only exists after show returns, but the button handlers are created
        // before that, so they read it through this holder.
        val handle = Ref.ObjectRef<Any?>()
        handle.element = app.modal.show(p.name, TilePane().apply {
            hgap = 8.0; vgap = 8.0; prefColumns = 2
            children += variants.map { v ->
                Ui.outlined(listOfNotNull(v.size, v.color).joinToString(" · ").ifEmpty { v.sku }).apply {
                    maxWidth = Double.MAX_VALUE; setOnAction { onVariantPicked(p, v, handle, it) }
                }
            }
        })
    }

    /** Products sold by measure: captures the quantity in centimetres. */
    private fun showCmDialog(p: PosProduct, variant: VariantDto) {
        val handle = Ref.ObjectRef<Any?>()
        val cmField = TextField("100").apply { style = "-fx-alignment: CENTER_RIGHT; -fx-font-size: 24px;" }
        cmField.textProperty().addListener { value, oldValue, newValue ->
            onCmTextChanged(cmField, value, oldValue, newValue)
        }
        val preview = Label().apply { styleClass.add("body2") }
        val agregar = Ui.contained(I.get("pos.cm.agregar"))
        // Both listeners fire on every edit, in the order they were added.
        cmField.textProperty().addListener { value, oldValue, newValue ->
            onCmFieldChanged(cmField, preview, p, agregar, value, oldValue, newValue)
        }
        // Computed once up front so the preview matches the default of 100 before any edit.
        refreshCmPreview(cmField, preview, p, agregar)
        agregar.setOnAction { onCmAgregar(p, variant, cmField, handle, it) }
        val content = VBox(12.0,
            Ui.muted(I.get("pos.cm.helper", Money.gs(p.priceMinor)), "body2"),
            HBox(8.0, cmField, Label("cm")).apply { alignment = Pos.CENTER_LEFT; HBox.setHgrow(cmField, Priority.ALWAYS) },
            preview
        )
        handle.element = app.modal.show(p.name, content,
            listOf(Ui.outlined(I.get("common.cancel")).apply { setOnAction { onCmCancel(handle, it) } }, agregar))
        cmField.requestFocus()
    }

    // -------------------------------------------------------------- remote data
    private fun loadCustomers() {
        // If the request or the mapping fails, runCatching swallows the error and the assignment
        // never happens.
        app.scope.launch {
            // Network: if it fails, the previous list is kept.
            runCatching { customers = app.api.customers().map { it.toVM() } }
        }
    }

}
