/*
 * Shows sales grouped by product variant as a table of name, SKU, category, quantity and total,
 * refreshed each time the filter bar applies a range and branch. view() starts a load from the
 * filter's current values before building the page. load() cancels any earlier job, shows a status
 * text and fetches in app.scope. render() or errorText() then fills the shared content pane.
 */
package com.selrenor.pos.ui.reportes

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.ProductRowDto
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Ui
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ScrollPane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * "Ventas por producto" — sales broken down by product variant.
 */
class VentasPorProductoScreen(private val app: App) {

    private val content = StackPane()
    /** The load in flight; a newer load cancels it, so an older answer never replaces a newer one. */
    private var loadJob: Job? = null
    /**
     * After the first view() call, this callback is the only path in this class that starts
     * another load.
     */
    private val filter = ReportsFilterBar(onApply = { from, to, branchId -> load(from, to, branchId) })

    fun view(): Parent {
        val (from, to, branchId) = filter.current()
        load(from, to, branchId)

        val root = VBox(
            20.0,
            Ui.pageHeader(
                eyebrow = I.get("rep.eyebrow"),
                title = I.get("rep.productos.title"),
                subtitle = I.get("rep.productos.subtitle"),
            ),
            filter.view(),
            content,
        )

        val readingWrap = StackPane(root)
        // Caps the report at 980 wide inside a fit-to-width scroll pane, so the five columns share
        // at most that width.
        readingWrap.maxWidth = 980.0
        val scroll = ScrollPane(readingWrap).apply { isFitToWidth = true }
        scroll.styleClass.add("edge-to-edge")
        return scroll
    }

    private fun load(from: String?, to: String?, branchId: Int?) {
        loadJob?.cancel()
        // When offline, no request is made, and because the old job was just cancelled its result
        // cannot replace this message.
        if (app.offline.get()) {
            content.children.setAll(Ui.muted(I.get("rep.offline")))
            return
        }
        content.children.setAll(Ui.muted(I.get("rep.cargando")))
        loadJob = app.scope.launch {
            try {
                val rows = app.api.salesByProduct(from, to, branchId)
                render(rows)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error("reportes", "sales-by-product load failed", e)
                content.children.setAll(Ui.muted(errorText(e)))
            }
        }
    }

    private fun render(rows: List<ProductRowDto>) {
        if (rows.isEmpty()) {
            content.children.setAll(Ui.muted(I.get("rep.ventas.empty")))
            return
        }
        // Widths total 100 (30+18+18+16+18), with the product name given the largest share.
        val cols = listOf(
            ReportTable.Col(I.get("rep.productos.col.producto"), 30.0),
            ReportTable.Col(I.get("rep.productos.col.sku"), 18.0),
            ReportTable.Col(I.get("rep.productos.col.categoria"), 18.0),
            ReportTable.Col(I.get("rep.productos.col.cantidad"), 16.0, alignRight = true),
            ReportTable.Col(I.get("rep.productos.col.total"), 18.0, alignRight = true),
        )
        // Each row yields five cells in column order. A null category shows as a dash, quantity
        // goes through ReportTable.qty and the line total through ReportTable.pyg.
        val body = rows.map { r ->
            listOf<Node>(
                ReportTable.cell(r.productName),
                ReportTable.cell(r.variantSku),
                ReportTable.cell(r.category ?: "—"),
                ReportTable.cell(ReportTable.qty(r.quantity), numeric = true),
                ReportTable.cell(ReportTable.pyg(r.lineTotal), numeric = true),
            )
        }
        content.children.setAll(ReportTable.build(cols, body))
    }

    /**
     * Maps errors to text: the offline message for OfflineException, the ApiException's own
     * message, or otherwise the message or simple class name of the exception.
     */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("rep.offline")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
