package com.selrenor.pos.ui.printers

import com.selrenor.pos.App
import com.selrenor.pos.i18n.I
import com.selrenor.pos.printing.PrintDriver
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.printing.PrintType
import com.selrenor.pos.printing.PrinterBinding
import com.selrenor.pos.printing.PrinterRegistry
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.StringConverter

/**
 * Impresoras: for each document type ([PrintType]) picks the printer (the system's printers plus
 * the PDF choice), the driver and the paper width, saves the [PrinterBinding] and prints a test
 * page through [PrintService].
 */
class PrintersScreen(private val app: App) {

    /** Paper widths offered; [com.selrenor.pos.printing.TicketLayout.columns] gives 32 columns up to 58 mm, else 48. */
    private val paperWidths = listOf(58, 80)

    fun view(): Parent {
        // The printer list is read once per view; a printer installed later shows after reopening
        // the screen.
        val printers = PrinterRegistry.availablePrinters()
        val page = VBox(20.0).apply { maxWidth = 820.0 }
        page.children += Ui.pageHeader(I.get("printers.eyebrow"), I.get("printers.title"), I.get("printers.subtitle"))
        // Cards follow the declaration order of the PrintType entries, and every entry gets one.
        page.children += PrintType.entries.map { card(it, printers) }
        return ScrollPane(page).apply { isFitToWidth = true }
    }

    /** One card per document type, filled from its saved binding, if any. */
    private fun card(type: PrintType, printers: List<String>): Node {
        val saved = PrinterBinding.load(type)
        val status = Label()
        // Local so the save button can refresh the same label after storing a binding.
        fun showStatus(binding: PrinterBinding?) {
            status.text = if (binding == null) I.get("printers.sin.configurar") else I.get("printers.configurada", binding.printerName)
        }
        showStatus(saved)

        val printer = ComboBox<String>().apply {
            items.setAll(printers)
            // A saved printer that is no longer installed is still shown, so the binding can be read.
            value = saved?.printerName
            promptText = I.get("printers.printer.ph")
            maxWidth = Double.MAX_VALUE
        }
        val driver = ComboBox<PrintDriver>().apply {
            items.setAll(PrintDriver.entries)
            converter = object : StringConverter<PrintDriver>() {
                // A null driver shows empty text, which leaves the prompt visible.
                override fun toString(d: PrintDriver?) = d?.let { I.get("printers.driver." + it.name) } ?: ""
                // Maps the shown label back by comparing translated names; an unmatched text gives
                // null.
                override fun fromString(s: String?) = PrintDriver.entries.firstOrNull { toString(it) == s }
            }
            value = saved?.driver
            promptText = I.get("printers.driver.ph")
            maxWidth = Double.MAX_VALUE
        }
        // Choosing the PDF printer selects the PDF driver, which is how dispatch treats it anyway.
        printer.valueProperty().addListener { _, _, v -> if (v == PrinterRegistry.PDF_PRINTER) driver.value = PrintDriver.PDF }
        val width = ComboBox<Int>().apply {
            items.setAll(paperWidths)
            converter = object : StringConverter<Int>() {
                override fun toString(w: Int?) = w?.let { I.get("printers.paper.mm", it) } ?: ""
                override fun fromString(s: String?) = paperWidths.firstOrNull { toString(it) == s }
            }
            // With no saved binding the width starts at 80 mm.
            value = saved?.paperWidthMm ?: 80
            maxWidth = Double.MAX_VALUE
        }

        /** The binding the fields describe, or null (with a toast) while printer or driver is unset. */
        fun current(): PrinterBinding? {
            val name = printer.value
            val drv = driver.value
            // Blank names are rejected as well as null, so whitespace alone counts as unset.
            if (name.isNullOrBlank() || drv == null) {
                app.toast.show(I.get("printers.error.incompleto"))
                return null
            }
            // A cleared width falls back to 80 mm, matching the default above.
            return PrinterBinding(name, drv, width.value ?: 80)
        }

        val test = Ui.outlined(I.get("printers.test")).apply {
            // The test page uses the fields as they are, saved or not.
            setOnAction { current()?.let { PrintService.printTest(app, it) } }
        }
        val save = Ui.contained(I.get("printers.guardar")).apply {
            setOnAction {
                // While current() returns null nothing is saved and the status keeps its old text.
                current()?.let {
                    PrinterBinding.save(type, it)
                    showStatus(it)
                    app.toast.show(I.get("printers.guardado", I.get("printers.type." + type.name)))
                }
            }
        }

        return VBox(14.0,
            Label(I.get("printers.type." + type.name)).apply { styleClass.add("h5") },
            status.apply { styleClass.addAll("muted", "body2") },
            HBox(16.0,
                field(I.get("printers.printer"), printer).also { HBox.setHgrow(it, Priority.ALWAYS) },
                field(I.get("printers.driver"), driver).also { HBox.setHgrow(it, Priority.ALWAYS) },
                field(I.get("printers.paper"), width).also { HBox.setHgrow(it, Priority.ALWAYS) },
            ),
            HBox(12.0, test, save).apply { alignment = Pos.CENTER_RIGHT },
        ).apply {
            styleClass += listOf("surface", "bordered")
            padding = Insets(20.0)
        }
    }

    /**
     * Stacks a small caption above its control; the caller sets each field to grow equally within
     * the row.
     */
    private fun field(label: String, control: Node): VBox =
        VBox(6.0, Label(label).apply { styleClass.add("body2") }, control)
}
