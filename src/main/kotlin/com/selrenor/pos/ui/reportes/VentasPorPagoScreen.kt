/*
 * Shows sales grouped by payment method and currency as a five-column table, reloaded whenever the
 * filter bar applies a date range and branch. view() builds the page and starts a load with the
 * filter's current values. load() puts a status message into the shared content pane and fetches
 * rows in a coroutine. render() or errorText() then decides what replaces that message. Only the
 * latest load can finish, because each new one cancels loadJob first.
 */
package com.selrenor.pos.ui.reportes

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.PaymentMethodRowDto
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
 * "Ventas por pago" — sales broken down by tender method and currency.
 */
class VentasPorPagoScreen(private val app: App) {

    /**
     * Single slot whose children are replaced wholesale by each status message, table or error, so
     * the page layout around it never changes.
     */
    private val content = StackPane()
    /** The load in flight; a newer load cancels it, so an older answer never replaces a newer one. */
    private var loadJob: Job? = null
    /**
     * Applying the filter bar calls load() directly with the chosen from, to and branch values,
     * and nulls are passed on to the API call unchanged.
     */
    private val filter = ReportsFilterBar(onApply = { from, to, branchId -> load(from, to, branchId) })

    fun view(): Parent {
        // Loading starts before the layout is built, so each view() call sends a fresh request for
        // the filter's current state.
        val (from, to, branchId) = filter.current()
        load(from, to, branchId)

        val root = VBox(
            20.0,
            Ui.pageHeader(
                eyebrow = I.get("rep.eyebrow"),
                title = I.get("rep.pagos.title"),
                subtitle = I.get("rep.pagos.subtitle"),
            ),
            filter.view(),
            content,
        )

        // The wrapper caps the report at 900 wide while the fit-to-width scroll pane sizes it to
        // the viewport, so tall tables scroll vertically.
        val readingWrap = StackPane(root)
        readingWrap.maxWidth = 900.0
        val scroll = ScrollPane(readingWrap).apply { isFitToWidth = true }
        scroll.styleClass.add("edge-to-edge")
        return scroll
    }

    private fun load(from: String?, to: String?, branchId: Int?) {
        // Cancelling before the offline check means a request still running for an earlier filter
        // cannot overwrite the offline message when it returns.
        loadJob?.cancel()
        if (app.offline.get()) {
            content.children.setAll(Ui.muted(I.get("rep.offline")))
            return
        }
        content.children.setAll(Ui.muted(I.get("rep.cargando")))
        loadJob = app.scope.launch {
            try {
                val rows = app.api.salesByPaymentMethod(from, to, branchId)
                render(rows)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error("reportes", "sales-by-payment load failed", e)
                content.children.setAll(Ui.muted(errorText(e)))
            }
        }
    }

    private fun render(rows: List<PaymentMethodRowDto>) {
        if (rows.isEmpty()) {
            content.children.setAll(Ui.muted(I.get("rep.ventas.empty")))
            return
        }
        // Widths add up to 100 (22+16+20+21+21), and the cells built for each row below must keep
        // this same order and count of five.
        val cols = listOf(
            ReportTable.Col(I.get("rep.pagos.col.metodo"), 22.0),
            ReportTable.Col(I.get("rep.pagos.col.moneda"), 16.0),
            ReportTable.Col(I.get("rep.pagos.col.operaciones"), 20.0, alignRight = true),
            // Two amount columns — native currency and PYG.
            ReportTable.Col(I.get("rep.pagos.col.monto"), 21.0, alignRight = true),
            ReportTable.Col(I.get("rep.pagos.col.montogs"), 21.0, alignRight = true),
        )
        val body = rows.map { r ->
            listOf<Node>(
                ReportTable.cell(methodLabel(r.method)),
                ReportTable.cell(r.currency),
                ReportTable.cell(r.count.toString(), numeric = true),
                ReportTable.cell(ReportTable.native(r.amount, r.currency), numeric = true),
                ReportTable.cell(ReportTable.pyg(r.amountPyg), numeric = true),
            )
        }
        content.children.setAll(ReportTable.build(cols, body))
    }

    /** Spanish labels for the `cash` and `card` payment methods.
     *  Anything else falls through to the raw method string. */
    private fun methodLabel(method: String): String = when (method) {
        "cash" -> I.get("rep.pagos.metodo.efectivo")
        "card" -> I.get("rep.pagos.metodo.tarjeta")
        else -> method
    }

    /**
     * Offline errors get the localized offline text, and API errors show their message as-is. Any
     * other error falls back to the exception's simple class name when it has no message.
     */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("rep.offline")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
