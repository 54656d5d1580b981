package com.selrenor.pos.ui.pos

import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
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

    private val cart = mutableListOf<CartLine>()
    internal var customer: CustomerVM? = null

    private val cartBox = VBox(6.0)
    private val totalsBox = VBox(6.0)
    private val clienteName = Label()
    private val clienteDoc = Label()
    private val cobrarButton = Button()

    private fun buildCartPanel(): VBox {
        val p = VBox(12.0).apply {
            styleClass += "bordered"
            padding = Insets(16.0)
        }
        val changeBtn = Ui.textButton(I.get("pos.cliente.cambiar")).apply {
            graphic = Icons.label("\ue7fd", 16.0)
            setOnAction { onChangeClientClick(it) }
        }
        val head = HBox(
            8.0, Ui.kicker(I.get("pos.cliente")),
            Ui.spacer(), changeBtn
        )
        head.alignment = Pos.CENTER_LEFT
        // Index 1 is the spacer, which takes the free width so the change button sits at the right
        // edge.
        HBox.setHgrow(head.children[1], Priority.ALWAYS)
        cobrarButton.maxWidth = Double.MAX_VALUE
        cobrarButton.alignment = Pos.CENTER
        cobrarButton.setOnAction { onCobrarClick(it) }
        val cancelBtn = Ui.textButton(I.get("pos.cancelar")).apply {
            maxWidth = Double.MAX_VALUE; setOnAction { onCancelClick(it) }
        }
        p.children += head
        p.children += clienteName
        p.children += clienteDoc
        p.children += Ui.kicker(I.get("pos.items"))
        p.children += cartBox
        p.children += totalsBox
        p.children += cobrarButton
        p.children += cancelBtn
        return p
    }

    private fun refreshClient() {
        // With no customer, the generic consumer label and the no-document text are shown instead.
        clienteName.text = customer?.name ?: I.get("pos.cliente.consumidor")
        clienteDoc.text = customer?.doc ?: I.get("pos.cliente.sindoc")
        refreshCobroHeader()
    }

    private fun refreshCart() {
        val rows: List<Node> = if (cart.isEmpty()) listOf(
            Ui.muted(I.get("pos.carrito.vacio"), "body2")
        ) else cart.map { cartRow(it) }
        cartBox.children.setAll(rows)
        val total = totalMinor()
        // Lines are grouped by exact label text, so a label other than "10%" or "5%" adds to the
        // total but to neither IVA share.
        val t10 = cart.filter { it.product.ivaLabel == "10%" }.sumOf { lineTotalMinor(it) }
        val t5 = cart.filter { it.product.ivaLabel == "5%" }.sumOf { lineTotalMinor(it) }
        // Measured products count as one item each, regardless of quantity
        val count = cart.sumOf { if (Units.measured(it.product.unit)) 1 else it.qty }
        val countLbl = Label(I.get("pos.articulos.count", count)).apply { styleClass += "body2" }
        // Prices include IVA: the 10% share is total/11, the 5% share is total/21
        totalsBox.children.setAll(
            countLbl,
            Ui.muted(I.get("pos.iva10", Money.gs(t10 / 11)), "body2"),
            Ui.muted(I.get("pos.iva5", Money.gs(t5 / 21)), "body2"),
            Label(I.get("pos.total", Money.gs(total))).apply { styleClass += "h5" }
        )
        // Charging needs at least one line; the button re-enables on the next refresh that finds
        // items.
        cobrarButton.isDisable = cart.isEmpty()
        // The cobro header, credit box and payment totals all read the cart, so every quantity,
        // add or remove change must end here to keep them in step.
        refreshCobroHeader()
        refreshCreditBox()
        refreshPayTotals()
    }

    private fun cartRow(line: CartLine): Node {
        val box = VBox(4.0).apply {
            padding = Insets(8.0, 0.0, 8.0, 0.0)
            style =
                "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 1 0;"
        }
        // Size and colour are optional; nulls and empty strings are dropped, so "M" with no colour
        // reads "Shirt — M" and neither gives just "Shirt".
        val sub = listOfNotNull(line.variant.size, line.variant.color)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        box.children += Label(line.product.name + if (sub.isNotEmpty()) " — $sub" else "")
            .apply { styleClass += listOf("bold", "body2") }
        val row = HBox(8.0).apply { alignment = Pos.CENTER_LEFT }
        val sku =
            Ui.muted(line.variant.sku, "caption").apply { HBox.setHgrow(this, Priority.ALWAYS); maxWidth = Double.MAX_VALUE }
        val minus = stepButton("−") { updateQty(line, -1) }
        val qty =
            Label(qtyLabel(line)).apply { styleClass += listOf("bold", "body2"); minWidth = 46.0; alignment = Pos.CENTER }
        val plus = stepButton("+") { updateQty(line, +1) }
        val lineTotal =
            Label(Money.gs(lineTotalMinor(line))).apply { styleClass += listOf("bold", "body2"); minWidth = 86.0; alignment = Pos.CENTER_RIGHT }
        val removeBtn = Ui.textButton("×").apply {
            tooltipText(I.get("pos.quitar.tooltip"))
            setOnAction { onRemoveClick(line, it) }
        }
        row.children += listOf(sku, minus, qty, plus, lineTotal, removeBtn)
        box.children += row
        return box
    }

    private fun Button.tooltipText(text: String) {
        tooltip = Tooltip(text)
    }

    private fun stepButton(text: String, action: () -> Unit): Button {
        val btn = Ui.textButton(text).apply {
            padding = Insets(2.0, 8.0, 2.0, 8.0)
            // Clicks go through onStepClick with the quantity change passed in, rather than
            // running updateQty directly.
            setOnAction { onStepClick(action, it) }
        }
        return btn
    }

    private fun updateQty(line: CartLine, delta: Int) {
        // Measured units change in steps of 10 with a minimum of 10
        val m = Units.measured(line.product.unit)
        // A press on a measured line moves the quantity by 10, e.g. 30 becomes 40 or 20.
        val q = if (m) delta * 10 else delta
        val min = if (m) 10 else 1
        // Never drops below min, so a press of "−" at the floor leaves the line as is; e.g. a
        // measured line at 10 stays 10, a unit line at 1 stays 1. Lines are removed only through
        // the remove button.
        line.qty = (line.qty + q).coerceAtLeast(min)
        refreshCart()
    }
}
