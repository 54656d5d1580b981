package com.selrenor.pos.ui.reportes

import com.selrenor.pos.model.Money
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import kotlin.math.abs

/**
 * Pretty table built on a [GridPane]: uppercase `.table-head` cells in the header row,
 * `.table-cell` labels below. Column widths are percentages via [ColumnConstraints].
 * Money arrives as canonical string decimals and is formatted with [pyg] / [qty].
 */
object ReportTable {

    /**
     * Column definition for [ReportTable]. [percent] is the column width as a percentage
     * of the table width. [alignRight] right-aligns the header cell.
     */
    data class Col(
        val header: String,
        val percent: Double,
        val alignRight: Boolean = false,
    )

    /**
     * Header occupies row 0, so body row i lands in grid row i + 1. Each row's nodes are placed by
     * index; a row with more cells than columns spills past the last constraint.
     */
    fun build(cols: List<Col>, rows: List<List<Node>>): GridPane {
        val grid = GridPane().apply { hgap = 0.0 }
        grid.columnConstraints.setAll(
            cols.map { col ->
                ColumnConstraints().apply { percentWidth = col.percent }
            },
        )

        cols.forEachIndexed { index, col ->
            grid.add(
                Label(col.header.uppercase()).apply {
                    styleClass.add("table-head")
                    // Lets the label stretch to the column width so right alignment has room to
                    // take effect.
                    maxWidth = Double.MAX_VALUE
                    if (col.alignRight) alignment = Pos.CENTER_RIGHT
                },
                index,
                0,
            )
        }

        rows.forEachIndexed { rowIndex, cells ->
            cells.forEachIndexed { colIndex, node ->
                grid.add(node, colIndex, rowIndex + 1)
            }
        }

        return grid
    }

    /** A right- or left-aligned body cell. Numeric cells also get `.tnum`. */
    fun cell(text: String, numeric: Boolean = false): Label =
        Label(text).apply {
            styleClass.add("table-cell")
            maxWidth = Double.MAX_VALUE
            if (numeric) {
                styleClass.add("tnum")
                alignment = Pos.CENTER_RIGHT
            }
        }

    /** Gs with regional separators. Unparseable input is shown as 0. */
    fun pyg(decimal: String): String {
        // Any parse failure renders as 0 rather than throwing, so one malformed value cannot break
        // the whole table.
        val minor = runCatching { Money.parseScaled(decimal) }.getOrElse { 0L }
        return Money.gs(minor)
    }

    /**
     * A monetary value rendered in its own currency with two decimals via
     * [Money.formatNative]. PYG is delegated to [pyg].
     */
    fun native(decimal: String, currency: String): String {
        // PYG goes through the guarani formatter instead of the two-decimal native format.
        if (currency == "PYG") return pyg(decimal)
        val minor = runCatching { Money.parseScaled(decimal) }.getOrElse { 0L }
        return Money.formatNative(minor, currency, Money.MONEY_DECIMALS)
    }

    /**
     * Quantities/weights with the es-PY **comma decimal separator** and two decimals.
     */
    fun qty(decimal: String): String {
        // Assumes the parsed value carries two decimal places, e.g. "12.5" becomes 1250, shown as
        // "12,50".
        val scaled =
            runCatching { Money.parseScaled(decimal) }.getOrElse { 0L }
        // Integer division truncates toward zero, so the sign stays on the whole part; for -1250
        // the whole part is -12. A value between -1 and 0 has a whole part of 0, so its sign is
        // put back in front.
        val whole = (if (scaled < 0 && scaled / 100 == 0L) "-" else "") + Money.groupEsPy(scaled / 100)
        // abs keeps the fraction unsigned and padStart keeps two digits, e.g. 5 becomes "05".
        val frac = (abs(scaled) % 100).toInt().toString().padStart(2, '0')
        return "$whole,$frac"
    }
}
