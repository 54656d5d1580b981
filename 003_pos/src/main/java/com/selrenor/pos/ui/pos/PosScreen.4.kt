/*
 * Builds the cart side of the point-of-sale screen and keeps it in step with the mutable cart list
 * and the selected customer. The handlers are wired once in buildCartPanel. After the state
 * changes, refreshCart and refreshClient rebuild the affected labels and rows from that state
 * rather than patching them. refreshCart then chains into the other refresh methods, so one call
 * updates the rows, the totals, the Cobrar button and the dependent payment views.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class PosScreen {
    /**
     * This list is the single source for the rows, the totals and the button state, so every
     * change to it must be followed by refreshCart.
     */
    private val cart = mutableListOf<CartLine>()
    /**
     * Null means no customer is chosen, and refreshClient then shows localized fallback texts for
     * the name and document.
     */
    internal var customer: CustomerVM? = null

    private val cartBox = VBox(6.0)
    private val totalsBox = VBox(2.0)

    /**
     * Kept as a field so refreshCart can disable it whenever the cart is empty.
     */
    private val cobrarButton = Button(I.get("pos.cobrar"))

    private val clienteName = Label()
    private val clienteDoc = Label()

    // ---- Cart ----

    private fun buildCartPanel(): VBox {
        val box = VBox(12.0).apply { styleClass.add("bordered"); padding = Insets(16.0) }

        val clienteBox = HBox(8.0).apply { alignment = Pos.CENTER_LEFT }
        clienteBox.children += Ui.kicker(I.get("pos.cliente"))
        clienteBox.children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
        clienteBox.children += Ui.textButton(I.get("pos.cliente.cambiar")).apply {
            graphic = Icons.label("\ue7fd", 16.0)
            setOnAction { onChangeClient(it) }
        }
        box.children += clienteBox

        box.children += clienteName
        box.children += clienteDoc
        box.children += Ui.kicker(I.get("pos.items"))
        box.children += cartBox
        box.children += totalsBox

        cobrarButton.apply {
            maxWidth = Double.MAX_VALUE
            alignment = Pos.CENTER
            setOnAction { onCobrar(it) }
        }
        box.children += cobrarButton

        box.children += Ui.textButton(I.get("pos.cancelar")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { onCancelar(it) }
        }
        return box
    }

    private fun refreshClient() {
        // Each label falls back independently, so a customer with a name but a null doc still
        // shows the no-document text.
        clienteName.text = customer?.name ?: I.get("pos.cliente.consumidor")
        clienteDoc.text = customer?.doc ?: I.get("pos.cliente.sindoc")
        refreshCobroHeader()
    }

    private fun refreshCart() {
        cartBox.children.setAll(
            if (cart.isEmpty()) listOf(Ui.muted(I.get("pos.carrito.vacio"), "body2"))
            else cart.map { cartRow(it) },
        )

        val total = totalMinor()
        // Only lines whose ivaLabel is exactly "10%" or "5%" enter these sums, and lines with any
        // other label add to the total only.
        val t10 = cart.filter { it.product.ivaLabel == "10%" }.sumOf(::lineTotalMinor)
        val t5 = cart.filter { it.product.ivaLabel == "5%" }.sumOf(::lineTotalMinor)
        // A meter line counts as one item whatever its qty, so three shirts plus a meter line with
        // qty 30 give 4.
        val nItems = cart.sumOf { if (it.product.unit == "meter") 1 else it.qty }
        totalsBox.children.setAll(
            Label(I.get("pos.articulos.count", nItems)).apply { styleClass += "body2" },
            Ui.muted(I.get("pos.iva10", Money.gs(t10 / 11)), "body2"),
            Ui.muted(I.get("pos.iva5", Money.gs(t5 / 21)), "body2"),
            Label(I.get("pos.total", Money.gs(total))).apply { styleClass += "h5" },
        )

        cobrarButton.isDisable = cart.isEmpty()
        refreshCobroHeader()
        refreshCreditBox()
        refreshPayTotals()
    }

    private fun cartRow(line: CartLine): Node {
        val row = VBox(4.0).apply {
            padding = Insets(8.0, 0.0, 8.0, 0.0)
            style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 1 0;"
        }
        // Null and empty size or color values are dropped, and the em-dash suffix is added only
        // when something remains.
        val variantStr = listOfNotNull(line.variant.size, line.variant.color)
            .filter { it.isNotEmpty() }.joinToString(" \u00b7 ")
        row.children += Label(
            line.product.name + if (variantStr.isNotEmpty()) " \u2014 $variantStr" else "",
        ).apply { styleClass += listOf("bold", "body2") }

        val line2 = HBox(8.0).apply { alignment = Pos.CENTER_LEFT }
        val sku = Ui.muted(line.variant.sku, "caption").apply {
            HBox.setHgrow(this, Priority.ALWAYS); maxWidth = Double.MAX_VALUE
        }
        line2.children += sku

        line2.children += stepButton("\u2212") { updateQty(line, -1) }
        val qtyText = Label(qtyLabel(line)).apply {
            styleClass += listOf("bold", "body2")
            minWidth = 46.0
            alignment = Pos.CENTER
        }
        line2.children += qtyText
        line2.children += stepButton("+") { updateQty(line, +1) }

        line2.children += Label(Money.gs(lineTotalMinor(line))).apply {
            styleClass += listOf("bold", "body2")
            minWidth = 86.0
            alignment = Pos.CENTER_RIGHT
        }
        line2.children += Ui.textButton("\u00d7").apply {
            tooltipText(this, I.get("pos.quitar.tooltip"))
            setOnAction { onRemoveLine(line, it) }
        }
        row.children += line2
        return row
    }

    private fun tooltipText(btn: Button, text: String) {
        btn.tooltip = Tooltip(text)
    }

    private fun stepButton(symbol: String, action: () -> Unit): Button =
        Ui.textButton(symbol).apply {
            padding = Insets(2.0, 8.0, 2.0, 8.0)
            setOnAction { runStep(action, it) }
        }

    private fun updateQty(line: CartLine, delta: Int) {
        // Meter products move in steps of 10 with a floor of 10, while other products move by 1
        // with a floor of 1.
        val step = if (line.product.unit == "meter") delta * 10 else delta
        val min = if (line.product.unit == "meter") 10 else 1
        // Because of the floor, pressing minus at 10 on a meter line leaves 10, so only the ×
        // button removes a line.
        line.qty = (line.qty + step).coerceAtLeast(min)
        // This rebuilds every row, which is how the quantity and line total labels pick up the new
        // value.
        refreshCart()
    }

}
