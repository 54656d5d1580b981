/*
 * Builds a scrollable closures report page whose table is refilled each time the filter bar
 * applies and after a successful validation. The view method reads the filter's current values and
 * starts the first load before it returns the layout. The load method swaps the shared content
 * pane between an offline notice, a loading note, an error text or the rendered table. Validation
 * calls the API in a coroutine, shows a toast, then reloads with the filter's values, so the row's
 * state and button refresh.
 */
package com.selrenor.pos.ui.reportes

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.ClosureDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.Ui
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Report of the period's register closures: one row per closure with its difference
 * and state (cuadrada / descuadre / validada), with validation of the pending
 * mismatches.
 */
class CierresReportScreen(private val app: App) {

    private val content = StackPane()
    /** The load in flight; a newer load cancels it, so an older answer never replaces a newer one. */
    private var loadJob: Job? = null
    /**
     * The filter bar calls load as its apply callback, so each applied filter triggers a reload
     * with its from, to and branch values.
     */
    private val filter = ReportsFilterBar(onApply = ::load)

    fun view(): Parent {
        val (from, to, branchId) = filter.current()
        load(from, to, branchId)

        val body = VBox(
            20.0,
            Ui.pageHeader(
                I.get("rep.eyebrow"),
                I.get("rep.cierres.title"),
                I.get("rep.cierres.subtitle")
            ),
            filter.view(),
            content
        )

        // The inner pane is capped at 1040 wide, while fit-to-width makes it follow the viewport
        // width up to that cap.
        return ScrollPane(StackPane(body).apply { maxWidth = 1040.0 }).apply {
            isFitToWidth = true
            styleClass.add("edge-to-edge")
        }
    }

    private fun load(from: String?, to: String?, branchId: Int?) {
        // The cancel comes before the offline check, so a load started earlier cannot overwrite
        // the offline notice with a late answer.
        loadJob?.cancel()
        if (app.offline.get()) {
            content.children.setAll(Ui.muted(I.get("rep.offline")))
            return
        }
        content.children.setAll(Ui.muted(I.get("rep.cargando")))

        loadJob = app.scope.launch {
            try {
                val closures = app.api.reportClosures(from, to, branchId)
                render(closures)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error("reportes", "closures load failed", e)
                content.children.setAll(Ui.muted(errorText(e)))
            }
        }
    }

    private fun render(closures: List<ClosureDto>) {
        if (closures.isEmpty()) {
            content.children.setAll(Ui.muted(I.get("rep.cierres.empty")))
            return
        }

        val pendientes = closures.count {
            // This uses the same test as the row's validate button: a nonzero difference with no
            // validator, an unparseable one counting as zero. The summary count therefore matches
            // the rows that show the button.
            runCatching { Money.parseScaled(it.differencePyg) }.getOrDefault(0L) != 0L && it.validatedBy == null
        }

        val cols = listOf(
            ReportTable.Col(I.get("rep.cierres.col.cierre"), 15.0),
            ReportTable.Col(I.get("rep.cierres.col.cajero"), 14.0),
            ReportTable.Col(I.get("rep.cierres.col.cerradopor"), 14.0),
            ReportTable.Col(I.get("rep.cierres.col.esperado"), 12.0, alignRight = true),
            ReportTable.Col(I.get("rep.cierres.col.contado"), 12.0, alignRight = true),
            ReportTable.Col(I.get("rep.cierres.col.diferencia"), 12.0, alignRight = true),
            ReportTable.Col(I.get("rep.cierres.col.estado"), 11.0),
            ReportTable.Col("", 10.0)
        )

        val rows = closures.map { row(it) }

        content.children.setAll(
            VBox(
                12.0,
                Ui.muted(I.get("rep.cierres.count", closures.size.toString(), pendientes.toString())),
                ReportTable.build(cols, rows)
            )
        )
    }

    /** One row of the closures table. */
    private fun row(c: ClosureDto): List<Node> {
        // An unparseable difference counts as zero, so that row shows as cuadrada, gets no
        // validate button and is not bold.
        val diffScaled = runCatching { Money.parseScaled(c.differencePyg) }.getOrDefault(0L)
        val unbalanced = diffScaled != 0L
        val validated = c.validatedBy != null

        // Only a positive parsed difference gets an added plus sign, so 5000 shows as plus
        // followed by the formatted amount. Zero and negative values get no prefix from this line.
        val diffText = (if (diffScaled > 0L) "+" else "") + ReportTable.pyg(c.differencePyg)

        val estado = Ui.tag(
            when {
                // Validated is checked before unbalanced, so a validated mismatch reads validada
                // and takes the neutral style.
                validated -> I.get("rep.cierres.validada")
                unbalanced -> I.get("rep.cierres.descuadre")
                else -> I.get("rep.cierres.cuadrada")
            },
            if (unbalanced && !validated) "accent" else "neutral"
        )

        // Validate only if there is an unvalidated mismatch.
        val validarOrEmpty: Node = if (unbalanced && !validated) {
            Ui.textButton(I.get("rep.cierres.validar")).apply {
                setOnAction { validate(c.id) }
            }
        } else {
            // The empty label keeps every row at eight nodes, one for each of the eight columns.
            Label("")
        }

        return listOf(
            fechaCell(c.closedAt),
            ReportTable.cell(c.cashierName),
            ReportTable.cell(c.closedByName),
            ReportTable.cell(ReportTable.pyg(c.expectedTotalPyg), numeric = true),
            ReportTable.cell(ReportTable.pyg(c.countedTotalPyg), numeric = true),
            ReportTable.cell(diffText, numeric = true).apply {
                if (unbalanced) styleClass.add("bold")
            },
            HBox(estado),
            validarOrEmpty
        )
    }

    /** Closure date + time as mutedText. If parsing fails it falls back to the raw ISO. */
    private fun fechaCell(iso: String): Node {
        return try {
            // The offset timestamp is moved to the machine's default zone before formatting, so
            // the date and time match local wall-clock time.
            val instant = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            val fecha = Label(instant.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .apply { styleClass.add("table-cell") }
            val hora = Ui.muted(instant.format(DateTimeFormatter.ofPattern("HH:mm")), "caption")
            VBox(fecha, hora)
        } catch (_: Throwable) {
            // Any parse failure shows the raw string in the plain cell style instead of the
            // two-line date and time.
            ReportTable.cell(iso)
        }
    }

    private fun validate(id: Int) {
        app.scope.launch {
            try {
                app.api.validateClosure(id)
                app.toast.show(I.get("rep.cierres.validado"))
                // The filter is read again once validation succeeds, so the reload uses the filter
                // as it stands then, not as it was at the click.
                val (from, to, branchId) = filter.current()
                load(from, to, branchId)
            } catch (e: Exception) {
                Log.error("reportes", "validate closure failed", e)
                app.toast.show(errorText(e))
            }
        }
    }

    /**
     * Offline errors map to the same localized notice that load shows. Other exceptions show their
     * message, or the class's simple name when the message is null.
     */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("rep.offline")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
