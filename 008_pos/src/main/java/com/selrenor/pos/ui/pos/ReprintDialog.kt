/*
 * Builds a modal that lists up to ten recent outbox sales, one row each with invoice number, local
 * time and total, a status tag and a print button. show builds the body from SalesOutbox.recent
 * and hands it to the app's modal host, while row, statusTag and formatTime only shape each row.
 * Pressing a row's button prints that sale's stored invoice, then marks it printed in the outbox
 * by its client UUID.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.i18n.I
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.sales.OutboxSale
import com.selrenor.pos.sales.OutboxStatus
import com.selrenor.pos.sales.SalesOutbox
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
 * Reprint dialog: lists the latest sales of the outbox and lets each one be printed again.
 */
object ReprintDialog {

    private const val LIMIT = 10
    private val timeFormat = DateTimeFormatter.ofPattern("dd/MM HH:mm")

    fun show(app: App) {
        // Fetches at most LIMIT (10) sales; when there are none, a single muted message takes the
        // place of the rows.
        val sales = SalesOutbox.recent(LIMIT)
        val body = VBox(8.0).apply { maxWidth = Double.MAX_VALUE }
        if (sales.isEmpty()) {
            body.children.add(Ui.muted(I.get("pos.reimprimir.vacio"), "body2"))
        } else {
            sales.forEach { sale -> body.children.add(row(app, sale)) }
        }
        app.modal.show(I.get("pos.reimprimir.title"), body, footer = emptyList(), width = 560.0)
    }

    private fun row(app: App, sale: OutboxSale): HBox =
        HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("bordered")
            padding = Insets(10.0, 12.0, 10.0, 12.0)
            children.add(VBox(2.0).apply {
                // Lets the text column take all spare width, which pushes the tag and button to
                // the row's right edge.
                HBox.setHgrow(this, Priority.ALWAYS)
                children.add(Label(sale.invoiceNumber).apply { styleClass.add("xbold") })
                children.add(Ui.muted("${formatTime(sale.createdAt)} · ${sale.invoice.total}", "body2"))
            })
            // Sent sales get no tag, so their row holds only the text column and the button.
            statusTag(sale)?.let { children.add(it) }
            children.add(Ui.outlined(I.get("pos.reimprimir.imprimir")).apply {
                graphic = Icons.label("\ue8ad", 16.0)
                setOnAction {
                    // Marking follows the print call and happens again on every press, not only
                    // the first.
                    PrintService.printInvoice(app, sale.invoice)
                    SalesOutbox.markPrinted(sale.clientUuid)
                }
            })
        }

    /** Tag for the sale's send status; null if it was already sent. */
    private fun statusTag(sale: OutboxSale): Label? = when (sale.status) {
        OutboxStatus.PENDING -> Ui.tag(I.get("pos.reimprimir.pendiente"), "outline")
        OutboxStatus.REJECTED -> Ui.tag(I.get("pos.reimprimir.rechazada"), "accent")
        OutboxStatus.SENT -> null
    }

    /** Short readable time from an ISO-8601 instant; if it cannot be read, returns the text as is. */
    private fun formatTime(iso: String): String = runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(timeFormat)
    }.getOrDefault(iso)
}
