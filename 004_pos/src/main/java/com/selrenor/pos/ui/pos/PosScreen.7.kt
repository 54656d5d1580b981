package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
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

class PosScreen(private val app: App) {

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()
    private var customer: CustomerVM? = null
    private lateinit var condition: String

    // ---- cobro -----------------------------------------------------------------------------
    private val paymentsBox = VBox(6.0)
    private val payTotalsBox = VBox(4.0)
    private val confirmarButton = Ui.contained(I.get("pos.confirm.charge"), style = "lg", icon = "payments").apply {
        setOnAction { confirmar(this@PosScreen) }
    }

    private fun refreshPayments() {
        refreshTabLabels()
        // An empty list shows a placeholder instead of a blank box; totals are refreshed
        // afterwards so the confirm button tracks the new sum.
        paymentsBox.children.setAll(
            if (payments.isEmpty()) listOf(Ui.muted(I.get("pos.cobro.sinpagos"), "body2"))
            else payments.map { p -> paymentRow(p) }
        )
        refreshPayTotals()
    }

    private fun paymentRow(p: Payment): Node = HBox(12.0).apply {
        alignment = Pos.CENTER_LEFT
        styleClass.add("bordered")
        padding = Insets(6.0, 10.0, 6.0, 10.0)
        val label = if (p.method == "card") I.get("pos.cobro.tarjeta.label")
            else I.get("pos.cobro.efectivo", p.currency) +
                if (p.currency != "PYG") " — " + Money.formatNative(p.amountMinor, "").trim() else ""
        children += Label(label).also { it.styleClass.add("body2"); it.maxWidth = Double.MAX_VALUE; HBox.setHgrow(it, Priority.ALWAYS) }
        children += Label(Money.gs(p.amountGsMinor)).also { it.styleClass += listOf("bold", "tnum") }
        children += Ui.textButton(if (p.method == "card") I.get("pos.cobro.anular") else I.get("pos.cobro.quitar")).apply {
            setOnAction {
                // Removing a card payment also clears cardRef so a voided card reference is not
                // reused; cash payments go through quitarPago by index.
                if (p.method == "card") { payments.remove(p); cardRef = ""; refreshPayments() } else quitarPago(payments.indexOf(p))
            }
        }
    }

    private fun refreshPayTotals() {
        payTotalsBox.children.setAll(
            Label(I.get("pos.cobro.pagado", Money.gs(paidMinor()))).apply { styleClass.add("body2") },
            Label(I.get("pos.cobro.falta", Money.gs(remainingMinor()))).apply { styleClass += listOf("bold", "body2"); style = "-fx-text-fill: -accent;" },
            Label(I.get("pos.cobro.vuelto", Money.gs(changeMinor()))).apply { styleClass.add("body2") },
        )
        // A credit sale needs a customer with credit enabled instead of full payment; every other
        // condition needs payments covering the total. Offline, an empty cart or a zero total
        // always disable the button.
        confirmarButton.isDisable = app.offline.get() || cart.isEmpty() || totalMinor() == 0L ||
            if (condition == "credit") customer?.creditEnabled != true else paidMinor() < totalMinor()
    }

    // ---- variantes -------------------------------------------------------------------------
    private fun showVariantPicker(p: PosProduct, variants: List<VariantDto>) {
        // The handle is assigned only after the modal is shown; the button handlers read it later,
        // on click, when it is already set.
        lateinit var handle: ModalHandle
        val grid = TilePane().apply {
            hgap = 8.0; vgap = 8.0; prefColumns = 2
            children += variants.map { v ->
                val label = listOfNotNull(v.size, v.color).joinToString(" · ").ifEmpty { v.sku }
                Ui.outlined(label).apply {
                    maxWidth = Double.MAX_VALUE
                    setOnAction { handle.close(); addToCart(p, v) }
                }
            }
        }
        handle = app.modal.show(p.name, grid)
    }

    /** Diálogo de cantidad en centímetros. */
    private fun showCmDialog(p: PosProduct, variant: VariantDto) {
        lateinit var handle: ModalHandle
        val field = TextField("100").apply {
            style = "-fx-alignment: CENTER_RIGHT; -fx-font-size: 24px;"
            // only digits are accepted
            textProperty().addListener { _, _, n ->
                val digits = n.filter { it.isDigit() }
                // Rewriting the text fires this listener again, but the second pass finds only
                // digits and stops.
                if (digits != n) text = digits
            }
        }
        val preview = Label().apply { styleClass.add("body2") }
        val agregar = Ui.contained(I.get("pos.cm.agregar"))
        fun refresh() {
            val mm = field.text.trim().filter { it.isDigit() }.toIntOrNull()
            // The filter here is redundant with the field listener but keeps the check independent
            // of listener order; non-numeric or overflowing input yields null and disables the
            // button.
            agregar.isDisable = mm == null || mm <= 0
            preview.text = if (mm != null && mm > 0)
                // Centimetres are scaled by 1000 into the milli-quantity unit, so 150 cm becomes
                // qtyMilli 150000 for the price preview.
                I.get("pos.cm.preview", Money.gs(Money.qtyPrice(p.priceMinor, mm * 1000L)), Units.label(p.unit).lowercase()) else ""
        }
        field.textProperty().addListener { _, _, _ -> refresh() }
        refresh()
        agregar.setOnAction {
            // Re-parsing guards the action: a stale click with empty or overflowing text returns
            // without adding a line or closing the dialog.
            val mm = field.text.trim().toIntOrNull() ?: return@setOnAction
            // Same 1000 scale as the preview, so the added line matches the price the user was
            // shown.
            addToCart(p, variant, qtyMilli = mm * 1000L)
            handle.close()
        }
        handle = app.modal.show(p.name, VBox(12.0,
            Ui.muted(I.get("pos.cm.helper", Money.gs(p.priceMinor)), "body2"),
            HBox(8.0, field.also { HBox.setHgrow(it, Priority.ALWAYS) }, Label("cm")).apply { alignment = Pos.CENTER_LEFT },
            preview),
            listOf(Ui.outlined(I.get("common.cancel")).apply { setOnAction { handle.close() } }, agregar))
        field.requestFocus()
    }

    /** Diálogo de cantidad para agregar. */
    private fun showAmountDialog(p: PosProduct, variant: VariantDto) {
        lateinit var handle: ModalHandle
        val unit = Units.short(p.unit)
        val field = TextField("1").apply {
            style = "-fx-alignment: CENTER_RIGHT; -fx-font-size: 24px;"
            // only digits and decimal separators are accepted
            textProperty().addListener { _, _, n ->
                val cleaned = n.filter { it.isDigit() || it == ',' || it == '.' }
                // Both comma and dot are kept so either decimal separator reaches parseQtyPt.
                if (cleaned != n) text = cleaned
            }
        }
        val preview = Label().apply { styleClass.add("body2") }
        val agregar = Ui.contained(I.get("pos.cm.agregar"))

        fun refresh() {
            // A null or non-positive milli quantity disables the add button and blanks the
            // preview, so zero cannot reach the cart.
            val milli = Money.parseQtyPt(field.text, p.unit)
            agregar.isDisable = milli == null || milli <= 0L
            preview.text = if (milli != null && milli > 0L)
                I.get("pos.cm.preview", Money.gs(Money.qtyPrice(p.priceMinor, milli)), unit.lowercase()) else ""
        }
        field.textProperty().addListener { _, _, _ -> refresh() }
        refresh()
        agregar.setOnAction {
            // The text is parsed again rather than cached so the line added always reflects the
            // field's current contents.
            val milli = Money.parseQtyPt(field.text, p.unit) ?: return@setOnAction
            addToCart(p, variant, qtyMilli = milli)
            handle.close()
        }
        val helper = I.get("pos.qty.helper", Units.label(p.unit).lowercase(), Money.gs(p.priceMinor), unit)
        handle = app.modal.show(p.name, VBox(12.0,
            Ui.muted(helper, "body2"),
            HBox(8.0, field.also { HBox.setHgrow(it, Priority.ALWAYS) }, Label(unit)).apply { alignment = Pos.CENTER_LEFT },
            preview),
            listOf(Ui.outlined(I.get("common.cancel")).apply { setOnAction { handle.close() } }, agregar))
        field.requestFocus()
    }

}
