/*
 * Runs a stock-movement screen as three step renderers (capture, review, done) that each replace
 * the children of one shared content pane. The line list, multiplier, chosen counterparty and last
 * registered movement live in fields, so they survive moving between steps, and going back to
 * capture shows the same lines. The scan field, line box, total label and confirm button are
 * created once and reattached on every capture render. The apply step sends the lines to the API
 * in a coroutine on the app scope and, on success, renders the summary, which reads the same line
 * list until a new capture clears it.
 */
package com.selrenor.pos.ui.movimiento

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.MovementDto
import com.selrenor.pos.api.MovementLineRequest
import com.selrenor.pos.api.MovementRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

/**
 * Stock entry / exit, toggled by [type]: "in" for Entrada de mercancía (stock arriving)
 * and "out" for Salida de mercancía (stock leaving). Three steps:
 *  1. Capture — choose the other party (branch, or the supplier / customer fallback),
 *     set a quantity multiplier (×1/×5/×10/×25/×50), scan or search products into the
 *     line list; nothing is written yet.
 *  2. Chequeo de código — a final review where every line is checked off before changes
 *     apply.
 *  3. Listo — registers the movement, syncs, and shows the total units with a print option.
 */
class MovimientoScreen(private val app: App, private val shell: AppShell, private val type: String) {
    private val isIn = type == "in"
    private val multipliers = listOf(1, 5, 10, 25, 50)
    /**
     * Built once when the screen is created, with one entry per product variant, so later cache
     * changes are not seen by scans on this screen.
     */
    private val variants = Caches.products().flatMap { p -> p.variants.map { ScanVariant(it, p) } }
    /**
     * The first option has a null branch id and stands for the external party; any entries after
     * it are the cached branches, keyed by branch id.
     */
    private val options: List<CounterpartyOption> =
        listOf(CounterpartyOption(null, I.get(if (isIn) "mov.external.in" else "mov.external.out")))
            .plus(Caches.branches().map { CounterpartyOption(it.id, it.name) })

    // --- Domain state -------------------------------------------------------
    private val lines = mutableListOf<CaptureLine>()   // Item entry
    private var multiplier = 1                          // Code multiplier
    /**
     * Starts on the external option; the combo listener overwrites it, and the review and summary
     * print its label.
     */
    private var counterparty: CounterpartyOption = options.first()
    /**
     * Set only after a successful register; the print button on the summary reads it.
     */
    private var lastMovement: MovementDto? = null

    // --- UI (rebuilt by the step renderers) ---
    private val content = StackPane()
    private val scanField = TextField().apply { promptText = I.get("mov.scan.placeholder") }
    private val linesBox = VBox(8.0)
    private val totalLabel = Label().apply { styleClass.add("bold") }
    private val confirmButton = Ui.contained(I.get(if (isIn) "mov.confirmar.in" else "mov.confirmar.out"))

    fun view(): Parent {
        showCaptura()
        return ScrollPane(StackPane(content).apply { maxWidth = 720.0 }).apply { isFitToWidth = true }
    }

    private fun header(): Node = Ui.pageHeader(
        I.get("mov.eyebrow"),
        I.get(if (isIn) "mov.title.in" else "mov.title.out"),
        I.get("mov.subtitle"),
    )

    // ======= Step 1 — Captura =======

    private fun showCaptura() {
        val combo = ComboBox<CounterpartyOption>().apply {
            maxWidth = Double.MAX_VALUE
            items.setAll(options)
            // Reselects the stored option, so returning from review keeps the earlier choice.
            selectionModel.select(counterparty)
            // Null selections are ignored, so the field always holds an option from the list.
            selectionModel.selectedItemProperty().addListener { _, _, v -> if (v != null) counterparty = v }
        }
        val multiplierBar = HBox(8.0)
        val buttons = mutableListOf<Button>()
        // setAll drops the previous style classes, so exactly one button, the one matching the
        // current multiplier, is contained and the rest are outlined.
        fun restyle() = buttons.forEachIndexed { i, b ->
            b.styleClass.setAll("button", if (multiplier == multipliers[i]) "btn-contained" else "btn-outlined")
        }
        multipliers.forEach { m ->
            buttons += Button("×$m").apply { setOnAction { multiplier = m; restyle() } }
        }
        restyle()
        multiplierBar.children.setAll(buttons)

        // Assigning the handler replaces any earlier one, so rendering capture again does not
        // stack scan handlers.
        scanField.setOnAction { handleScan() }
        refreshLines()

        val box = VBox(20.0).apply {
            children += header()
            children += VBox(4.0,
                Label(I.get(if (isIn) "mov.origen" else "mov.destino")).apply { styleClass.add("body2") },
                combo,
            )
            children += VBox(8.0, Ui.muted(I.get("mov.multiplicador"), "body2"), multiplierBar)
            children += VBox(4.0,
                Label(I.get("mov.scan.label")).apply { styleClass.add("body2") },
                scanField,
            )
            children += VBox(12.0, Ui.kicker(I.get("mov.items")), linesBox)
            children += HBox(12.0).apply {
                alignment = Pos.CENTER_LEFT
                children += totalLabel
                children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
                // Every check mark is cleared before each review, so going back to capture and
                // confirming again requires checking all lines again.
                confirmButton.setOnAction { lines.forEach { it.checked = false }; showChequeo() }
                children += confirmButton
            }
        }
        content.children.setAll(box)
    }

    /**
     * The field is cleared and refocused before matching, so a scanner can send the next code even
     * when this one matches nothing.
     */
    private fun handleScan() {
        val code = scanField.text.trim()
        scanField.clear()
        scanField.requestFocus()
        if (code.isEmpty()) return
        // Exact variant scan.
        val exactVariant = variants.filter { it.variant.barcode == code }
        // Only a single variant barcode match is added directly; with no match, or with two or
        // more matches, matching moves on to the product barcode and SKU.
        if (exactVariant.size == 1) { addVariant(exactVariant[0], multiplier); return }
        // Exact product barcode or SKU.
        val exactProduct = variants.filter { it.product.barcode == code || it.product.sku == code.uppercase() }
        when {
            exactProduct.size == 1 -> addVariant(exactProduct[0], multiplier)
            // Several variants of one matching product open a picker instead of guessing.
            exactProduct.size > 1 -> showVariantChoices(exactProduct)
            else -> app.toast.show(I.get("pos.notfound", code))
        }
    }

    private fun addVariant(sv: ScanVariant, qty: Int) {
        // Lines are merged by variant id: with ×5 selected, scanning the same variant twice leaves
        // one line with quantity 10.
        val existing = lines.firstOrNull { it.sv.variant.id == sv.variant.id }
        if (existing != null) existing.qty += qty else lines += CaptureLine(sv, qty)
        refreshLines()
    }

    /**
     * Products whose unit is "meter" show "m" and all others "u", so a quantity of 3 meters reads
     * "3 m".
     */
    private fun qtyLabel(line: CaptureLine) = "${line.qty} ${if (line.sv.product.unit == "meter") "m" else "u"}"

    private fun refreshLines() {
        // Rebuilds every row from the list, so any change to the lines must call this to show up.
        linesBox.children.setAll(if (lines.isEmpty()) listOf(Ui.muted(I.get("mov.items.vacio"), "body2")) else lines.map { lineRow(it) })
        // The total adds raw quantities across lines, mixing meters and units.
        totalLabel.text = I.get("mov.total", lines.sumOf { it.qty })
        // Confirm stays disabled while the list is empty, so review is never reached with zero
        // lines.
        confirmButton.isDisable = lines.isEmpty()
    }

    private fun lineRow(line: CaptureLine): Node {
        return HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("bordered")
            padding = Insets(8.0, 12.0, 8.0, 12.0)
            children += VBox(2.0).apply {
                HBox.setHgrow(this, Priority.ALWAYS)
                children += Label("${line.sv.product.name}${if (line.sv.label.isNotEmpty()) " — ${line.sv.label}" else ""}")
                    .apply { styleClass.addAll("bold", "body2") }
                children += Ui.muted(line.sv.variant.sku, "body2")
            }
            children += Ui.textButton("−").apply { setOnAction { updateQty(line, -1) } }
            children += Label(qtyLabel(line)).apply { styleClass.add("bold"); minWidth = 48.0; alignment = Pos.CENTER }
            children += Ui.textButton("+").apply { setOnAction { updateQty(line, 1) } }
            children += Ui.textButton(I.get("mov.quitar")).apply {
                // Removes by variant id rather than by object identity, matching how lines are
                // merged.
                setOnAction { lines.removeAll { it.sv.variant.id == line.sv.variant.id }; refreshLines() }
            }
        }
    }

    private fun updateQty(line: CaptureLine, delta: Int) {
        line.qty += delta
        // Stepping below one drops the line: quantity 1 with minus gives 0 and removes it.
        if (line.qty <= 0) lines.removeAll { it.sv.variant.id == line.sv.variant.id }
        refreshLines()
    }

    private fun showVariantChoices(choices: List<ScanVariant>) {
        // The handle is assigned after the buttons are built; their handlers read it only when
        // clicked, after show has returned it.
        lateinit var handle: ModalHost.Handle
        val box = VBox(8.0).apply {
            children += choices.map { sv ->
                Ui.outlined("${sv.label.ifEmpty { sv.variant.sku }} — ${sv.variant.sku}").apply {
                    maxWidth = Double.MAX_VALUE
                    // Adds the chosen variant with the multiplier in effect at click time, then
                    // closes the modal and returns focus to scanning.
                    setOnAction { addVariant(sv, multiplier); handle.close(); scanField.requestFocus() }
                }
            }
        }
        handle = app.modal.show(I.get("mov.variante.title"), box)
    }

    // ======= Step 2 — Chequeo de código =======

    private fun showChequeo() {
        val tag = Label().apply { styleClass.add("tag") }
        val applyButton = Ui.contained(I.get(if (isIn) "mov.aplicar.in" else "mov.aplicar.out"))

        // Apply stays disabled until every line is checked and the app is online.
        fun refreshChecked() {
            val checked = lines.count { it.checked }
            val all = lines.isNotEmpty() && checked == lines.size
            tag.text = I.get("mov.chequeo.verificados", checked, lines.size).uppercase()
            tag.styleClass.setAll("tag", if (all) "tag-neutral" else "tag-accent")
            // The offline flag is read only when this runs, at render and on each toggle.
            applyButton.isDisable = !all || app.offline.get()
        }

        val box = VBox(8.0).apply {
            children += lines.map { line ->
                HBox(12.0).apply {
                    alignment = Pos.CENTER_LEFT
                    styleClass.add("bordered")
                    padding = Insets(6.0, 12.0, 6.0, 12.0)
                    val check = CheckBox().apply { isSelected = line.checked }
                    // Writes the check onto the line itself, so the state survives until capture
                    // confirms again.
                    check.selectedProperty().addListener { _, _, v -> line.checked = v; refreshChecked() }
                    children += check
                    children += VBox(2.0).apply {
                        HBox.setHgrow(this, Priority.ALWAYS)
                        children += Label("${line.sv.product.name}${if (line.sv.label.isNotEmpty()) " — ${line.sv.label}" else ""}")
                            .apply { styleClass.addAll("bold", "body2") }
                        children += Ui.muted(line.sv.variant.sku, "body2")
                    }
                    children += Label(qtyLabel(line)).apply { styleClass.add("bold") }
                    // Clicking anywhere on the row toggles the check.
                    setOnMouseClicked { if (it.target !== check) check.isSelected = !check.isSelected }
                }
            }
        }
        refreshChecked()
        applyButton.setOnAction { apply(applyButton) }

        content.children.setAll(VBox(20.0).apply {
            children += header()
            children += HBox(12.0).apply {
                alignment = Pos.CENTER_LEFT
                children += Label(I.get("mov.chequeo.resumen", counterparty.label)).apply { styleClass.add("bold") }
                children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
                children += tag
            }
            children += box
            children += HBox(12.0).apply {
                children += Ui.outlined(I.get("mov.volver")).apply { setOnAction { showCaptura() } }
                children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
                children += applyButton
            }
        })
    }

    // ======= Step 3 — Apply and summarize =======

    private fun apply(button: Button) {
        // Disabled at once so a second click cannot send the movement again while the request is
        // pending; only the failure branch enables it again.
        button.isDisable = true
        app.scope.launch {
            try {
                val movement = app.api.registerMovement(
                    MovementRequest(
                        type,
                        counterparty.branchId,
                        counterparty.label,
                        lines.map { MovementLineRequest(it.sv.variant.id, it.qty.toString()) },
                    )
                )
                lastMovement = movement
                // runSync launches its own coroutine and returns at once, so a sync failure never
                // reaches the catch below and the registered movement is not offered again.
                app.runSync()
                // Reached only after registering succeeds; a failure skips it and leaves the user
                // on review with the lines unchanged.
                showListo()
            } catch (e: Exception) {
                Log.error("movimiento", "apply failed", e)
                app.toast.show(errorText(e))
                // Enabling the button again lets the user retry the same request.
                button.isDisable = false
            }
        }
    }

    private fun showListo() {
        // Reads the lines as they were sent, since nothing clears them before this summary.
        val totalQty = lines.sumOf { it.qty }
        // Counts lines, that is distinct variants, not units: lines of 5 and 3 give a total of 8
        // and a plural label with count 2.
        val productsLabel = if (lines.size == 1) I.get("mov.listo.producto") else I.get("mov.listo.productos", lines.size)
        val summary = I.get("mov.listo.resumen", totalQty, productsLabel, counterparty.label)
        content.children.setAll(VBox(16.0).apply {
            maxWidth = 480.0
            children += header()
            children += Ui.h4(I.get(if (isIn) "mov.listo.in" else "mov.listo.out"))
            children += Ui.muted(summary).apply { isWrapText = true }
            children += HBox(12.0).apply {
                children += Ui.contained(I.get(if (isIn) "mov.nuevo.in" else "mov.nuevo.out")).apply {
                    // Clearing before rendering capture starts a fresh list; counterparty and
                    // multiplier keep their last values.
                    setOnAction { lines.clear(); showCaptura() }
                }
                children += Ui.outlined(I.get("mov.imprimir")).apply {
                    // Does nothing when no movement has been stored.
                    setOnAction { lastMovement?.let { PrintService.printMovement(app, it) } }
                }
            }
        })
    }

    /**
     * Offline errors show the offline banner text, API errors their message, and any other error
     * its message, or its class name when the message is null.
     */
    private fun errorText(e: Exception) = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
