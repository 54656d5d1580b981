package com.selrenor.pos.ui.reportes

import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Ui
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * Date-range + branch filter bar. Inputs are ISO `yyyy-MM-dd` text fields.
 * The default range is the current month up to today and a branch dropdown
 * lists the given branches plus an "all branches" sentinel.
 *
 * Construct with the branch list; call [view] for the node to embed. Read the current
 * selection via [current].
 */
class ReportsFilterBar(
    private val branches: List<BranchDto> = Caches.branches(),
    /** Fired when the filter is (re)applied; carries the trimmed from/to text (null when blank) and optional branch. */
    private val onApply: (from: String?, to: String?, branchId: Int?) -> Unit,
) {
    private val iso = DateTimeFormatter.ISO_LOCAL_DATE

    private val fromField = TextField().apply { promptText = "AAAA-MM-DD" }
    private val toField = TextField().apply { promptText = "AAAA-MM-DD" }

    // First entry is the null sentinel = "all branches".
    private val branchCombo: ComboBox<BranchDto?> =
        ComboBox<BranchDto?>().apply {
            maxWidth = Double.MAX_VALUE
            // The null entry must come first so that selectFirst() defaults to all branches.
            items.add(null)
            items.addAll(branches)
            // The button cell needs its own renderer, or the closed combo would not show the "all"
            // label for the null sentinel.
            buttonCell = branchCell()
            // Every call builds a new cell instance, because JavaFX cells cannot be shared between
            // the list and the button.
            setCellFactory { branchCell() }
            selectionModel.selectFirst()
        }

    init {
        // The default range runs from the first of the current month through today, using the
        // system default time zone.
        val today = LocalDate.now()
        fromField.text = today.withDayOfMonth(1).format(iso)
        toField.text = today.format(iso)
    }

    /** Current selection as `Triple(from, to, branchId)` — branchId null == all branches. */
    fun current(): Triple<String?, String?, Int?> =
        Triple(
            fromField.text.trim().ifBlank { null },
            toField.text.trim().ifBlank { null },
            branchCombo.selectionModel.selectedItem?.id,
        )

    fun view(): Node {
        // The apply button passes the text as typed; no date validation happens here, and blank
        // fields go through as null.
        val apply = Ui.contained(I.get("rep.aplicar")).apply { setOnAction { fireApply() } }

        val row =
            HBox(12.0).apply {
                alignment = Pos.BOTTOM_LEFT
                children +=
                    labeled(I.get("rep.desde"), fromField)
                children += labeled(I.get("rep.hasta"), toField)
                children += labeled(I.get("rep.sucursal"), branchCombo)
                children += apply
            }

        // Quick presets: today / last 7 days / this month.
        val presets =
            HBox(
                8.0,
                preset(I.get("rep.preset.hoy")) { LocalDate.now() to LocalDate.now() },
                preset(I.get("rep.preset.semana")) { LocalDate.now().minusDays(6L) to LocalDate.now() },
                preset(I.get("rep.preset.mes")) { LocalDate.now().withDayOfMonth(1) to LocalDate.now() },
            )

        return VBox(10.0, row, presets).apply {
            styleClass.addAll("surface", "bordered")
            padding = Insets(16.0)
        }
    }

    private fun preset(
        label: String,
        range: () -> Pair<LocalDate, LocalDate>,
    ): Button =
        Ui.outlined(label).apply {
            setOnAction {
                // The fields are overwritten before fireApply so that current() reads the preset
                // values.
                val (f, t) = range()
                fromField.text = f.format(iso)
                toField.text = t.format(iso)
                fireApply()
            }
        }

    private fun fireApply() {
        val (from, to, branchId) = current()
        onApply(from, to, branchId)
    }

    private fun labeled(
        label: String,
        field: Node,
    ): Node =
        VBox(
            4.0,
            Label(label).apply { styleClass += "body2" },
            field,
        )

    private fun branchCell(): ListCell<BranchDto?> =
        object : ListCell<BranchDto?>() {
            override fun updateItem(
                item: BranchDto?,
                empty: Boolean,
            ) {
                super.updateItem(item, empty)
                text =
                    when {
                        // Empty cells must clear their text, because reused cells would otherwise
                        // keep a stale branch name.
                        empty -> null
                        // A null item in a non-empty cell is the "all branches" sentinel, not a
                        // missing value.
                        item == null -> I.get("rep.sucursal.todas")
                        else -> item.name
                    }
            }
        }
}
