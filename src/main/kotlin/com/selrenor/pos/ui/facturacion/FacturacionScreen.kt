/*
 * Lets the user set the issuing point code and the next invoice number. It previews the formatted
 * number and warns when InvoiceNumbering rejects the number. view() fills the preview first, then
 * adds text listeners so every edit to either field reruns refreshPreview. It stacks the header,
 * the numbering card and a summary of pending sales. save() parses and checks the number again,
 * writes both values to InvoiceNumbering, then refreshes the preview.
 */
package com.selrenor.pos.ui.facturacion

import com.selrenor.pos.App
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Invoicing: document numbering of the issuing point. Shows the
 * next number and lets it be set manually. Includes the summary of pending
 * sales.
 */
class FacturacionScreen(private val app: App) {

    /**
     * Both fields take their starting text from InvoiceNumbering once, when the screen is
     * constructed.
     */
    private val pointField = TextField(InvoiceNumbering.pointCode.toString())
    private val numberField = TextField(InvoiceNumbering.nextNumber.toString())
    private val preview = Label()
    private val hint = Label().apply { styleClass.add("body2") }

    fun view(): Parent {
        refreshPreview()
        pointField.textProperty().addListener { _, _, _ -> refreshPreview() }
        numberField.textProperty().addListener { _, _, _ -> refreshPreview() }

        val page = VBox(20.0,
            Ui.pageHeader(I.get("facturacion.eyebrow"), I.get("facturacion.title"), I.get("facturacion.subtitle")),
            card(),
            pendingCard()
        )
        // The StackPane caps the page at 720 wide, and isFitToWidth stretches the content to the
        // viewport width.
        return ScrollPane(StackPane(page).apply { maxWidth = 720.0 }).apply { isFitToWidth = true }
    }

    private fun card(): Node {
        val save = Ui.contained(I.get("facturacion.guardar")).apply { setOnAction { save() } }

        preview.styleClass.add("xbold")

        return VBox(14.0,
            Label(I.get("facturacion.punto.label")).apply { styleClass.add("body2") },
            pointField,
            Label(I.get("facturacion.numero.label")).apply { styleClass.add("body2") },
            numberField,
            hint,
            HBox(12.0, preview).apply { alignment = Pos.CENTER_LEFT },
            HBox(12.0, save).apply { alignment = Pos.CENTER_RIGHT }
        ).apply {
            styleClass += listOf("surface", "bordered")
            padding = Insets(20.0)
        }
    }

    private fun pendingCard(): Node {
        // The count is read once, when the card is built, so the text does not change while the
        // screen stays open.
        val count = Outbox.countPendingSales()
        val text = if (count == 0) I.get("facturacion.pendientes.none") else I.get("facturacion.pendientes", count.toString())
        return VBox(6.0, Label(text).apply { styleClass.add("body2") }).apply {
            styleClass += listOf("surface", "bordered")
            padding = Insets(16.0)
        }
    }

    private fun refreshPreview() {
        val point = pointField.text.trim().toIntOrNull()
        val number = numberField.text.trim().toLongOrNull()
        // Both values must parse and be positive. For example, "0" or "abc" in either field shows
        // the invalid preview and the numeric hint and skips the rejection check.
        if (point == null || point <= 0 || number == null || number <= 0) {
            preview.text = I.get("facturacion.preview.invalid")
            hint.text = I.get("facturacion.hint.numeric")
            return
        }
        // The first segment is always the literal "001", passed to formatInvoiceNumber with the
        // parsed point and number.
        preview.text = I.get("facturacion.preview", SaleMath.formatInvoiceNumber("001", point, number))
        // Warns if the number was already used.
        val rejection = InvoiceNumbering.rejectionReason(number)
        hint.text = if (rejection != null) {
            // The hint cites the highest issued number, not the rejection text.
            I.get("facturacion.hint.usado", InvoiceNumbering.highestIssued.toString())
        } else {
            I.get("facturacion.hint.ok")
        }
    }

    private fun save() {
        val point = pointField.text.trim().toIntOrNull()
        val number = numberField.text.trim().toLongOrNull()
        if (point == null || point <= 0 || number == null) {
            app.toast.show(I.get("facturacion.error.numeric")); return
        }
        // Any non-null rejection reason stops the save before anything is written.
        InvoiceNumbering.rejectionReason(number)?.let {
            app.toast.show(I.get("facturacion.error.usado", InvoiceNumbering.highestIssued.toString()))
            return
        }
        // The point code is assigned before the number, so if the number setter throws, the point
        // code has already been changed.
        try {
            InvoiceNumbering.pointCode = point
            InvoiceNumbering.nextNumber = number
        } catch (_: Throwable) {
            app.toast.show(I.get("facturacion.error.numeric")); return
        }
        app.toast.show(I.get("facturacion.guardado"))
        // Re-runs validation so the hint reflects InvoiceNumbering after the save.
        refreshPreview()
    }
}
