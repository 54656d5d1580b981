/*
 * Builds a modal that lists the most recent outbox sales, up to ten, and lets the user reprint any
 * of them. `show` fetches the sales and builds one row per sale with `row`, which uses `statusTag`
 * and `formatTime`. Each row's print button prints that sale's invoice and then marks the sale
 * printed in the outbox by its client UUID.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.OutboxSale
import com.selrenor.pos.cache.OutboxStatus
import com.selrenor.pos.i18n.I
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Dialog that lists the latest sales of the outbox (sent, pending and
 * rejected) to reprint them.
 */
object ReprintDialog {

    private const val LIMIT = 10
    /**
     * Shows day/month and 24-hour time only, with no year.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("dd/MM HH:mm")

    fun show(app: App) {
        val sales = Outbox.recentSales(LIMIT)
        val list = VBox(8.0).apply { maxWidth = Double.MAX_VALUE }
        // With no sales, a muted message replaces the rows, so the modal is never blank.
        if (sales.isEmpty()) {
            list.children.add(Ui.muted(I.get("pos.reimprimir.vacio"), "body2"))
        } else {
            sales.forEach { list.children.add(row(app, it)) }
        }
        app.modal.show(I.get("pos.reimprimir.title"), list, emptyList(), 560.0)
    }

    private fun row(app: App, sale: OutboxSale): HBox {
        val box = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("bordered")
            padding = Insets(10.0, 12.0, 10.0, 12.0)
        }
        // Growing this column takes all spare width, which pushes the tag and button to the right
        // edge.
        val info = VBox(2.0).apply { HBox.setHgrow(this, Priority.ALWAYS) }
        info.children.add(Label(sale.invoiceNumber).apply { styleClass.add("xbold") })
        info.children.add(Ui.muted("${formatTime(sale.createdAt)} · ${sale.invoice.total}", "body2"))
        box.children.add(info)
        statusTag(sale)?.let { box.children.add(it) }

        val printBtn = Ui.outlined(I.get("pos.reimprimir.imprimir")).apply {
            graphic = Icons.label(Icons.PRINT, 16.0)
        }
        // The sale is marked printed only after `printInvoice` returns.
        printBtn.setOnAction {
            PrintService.printInvoice(app, sale.invoice)
            Outbox.markPrinted(sale.clientUuid)
        }
        box.children.add(printBtn)
        return box
    }

    /**
     * The `when` must cover every status. Sent sales get no tag.
     */
    private fun statusTag(sale: OutboxSale): Label? = when (sale.status) {
        OutboxStatus.PENDING -> Ui.tag(I.get("pos.reimprimir.pendiente"), "outline")
        OutboxStatus.FAILED -> Ui.tag(I.get("pos.reimprimir.rechazada"), "accent")
        OutboxStatus.SENT -> null
    }

    /**
     * An unparseable timestamp falls back to the raw string instead of failing the row.
     */
    private fun formatTime(iso: String): String = runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(timeFmt)
    }.getOrDefault(iso)
}
