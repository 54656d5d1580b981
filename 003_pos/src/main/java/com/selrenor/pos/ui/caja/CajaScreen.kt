/*
 * Runs the cashier shift screen as five panels swapped inside one StackPane: the opening count,
 * the open-shift summary, a PIN gate, the closing count and the closure result. view() picks the
 * first panel from the cached shift and initialCierre, then refreshShift asks the API in the
 * background and switches panels only when the shift id differs. setMode rebuilds a panel from
 * scratch on every call, and amountGrid refills fundFields or countedFields each time, so these
 * maps always hold the fields of the grid built last. Opening and closing run in app.scope
 * coroutines, update Caches and the local shift, and report failures through the toast. The result
 * panel can open the next shift, using the cash counted at closing as its opening funds.
 */
package com.selrenor.pos.ui.caja

import com.selrenor.pos.App
import com.selrenor.pos.api.AccountDto
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CloseShiftRequest
import com.selrenor.pos.api.ClosureDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.api.ShiftFundDto
import com.selrenor.pos.api.UserDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.ui.components.Flags
import com.selrenor.pos.ui.components.PinPad
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

/** Caja: opens and closes the cashier shift. */
class CajaScreen(private val app: App, private val shell: AppShell, private val initialCierre: Boolean) {

    /**
     * APERTURA is the opening form, ABIERTA the open-shift summary, GATE the PIN check before
     * closing, CIERRE the closing count and CERRADA the closure result.
     */
    private enum class Mode { APERTURA, ABIERTA, GATE, CIERRE, CERRADA }

    /**
     * Host whose children setMode replaces. view() wraps it in a width-capped ScrollPane.
     */
    private val content = StackPane()

    /**
     * Starts from the cached shift so the first panel can show without waiting for the network;
     * refreshShift may replace it.
     */
    private var shift: ShiftDto? = Caches.shift()
    /**
     * Set only by doClose and read by cerrada.
     */
    private var result: ClosureResultVM? = null
    private var cashiers: List<UserDto> = Caches.users()
    /**
     * Only PYG accounts are offered as a closing destination.
     */
    private var accounts: List<AccountDto> = Caches.accounts().filter { it.currency == "PYG" }

    /** Rates are scaled to 4 decimals; the base currency counts as 1.0000. */
    private val currencies: List<CurrencyVM> = run {
        val rates = Caches.rates()
        Caches.currencies().map { c ->
            val rate = if (c.isBase) SaleMath.RATE_SCALE else (rates[c.code]?.let { Money.parseScaled(it, Money.RATE_DECIMALS) } ?: 0L)
            CurrencyVM(c.code, c.flag, c.symbol, rate)
        }
    }

    /**
     * Defaults to the first cached cashier. It is null when no users are cached, and doOpen then
     * returns without sending anything.
     */
    private var selectedCashier: UserDto? = cashiers.firstOrNull()

    /** Currency code → opening-count field (sized to the screen's live currency list). */
    private val fundFields: LinkedHashMap<String, TextField> = LinkedHashMap()
    /**
     * Closing counts. cierre refills this map, and doClose and resultOf read from it later.
     */
    private val countedFields: LinkedHashMap<String, TextField> = LinkedHashMap()
    /**
     * The card fields are created once per screen, so their text survives panel switches until the
     * result panel's finish button clears them.
     */
    private val cardCredit = Ui.amountField()
    private val cardDebit = Ui.amountField()

    fun view(): Parent {
        // No shift gives APERTURA; a shift plus initialCierre gives GATE; any other shift gives
        // ABIERTA.
        setMode(
            when {
                shift == null -> Mode.APERTURA
                initialCierre -> Mode.GATE
                else -> Mode.ABIERTA
            },
        )
        // Asynchronous, so the panel chosen above stays on screen until the fetch returns.
        refreshShift()
        return ScrollPane(StackPane(content).apply { maxWidth = 720.0 }).apply {
            isFitToWidth = true
            styleClass.add("edge-to-edge")
        }
    }

    /** Re-fetches the open shift and switches panel if it changed. */
    private fun refreshShift() {
        app.scope.launch {
            // Any failure, including being offline, is swallowed here, and the panel built from
            // the cache stays.
            runCatching {
                val fresh = app.api.openShiftOrNull()
                // The cache is refreshed even when the id is unchanged.
                Caches.replaceShift(fresh)
                // Only ids are compared. For example, cached shift 7 and fetched shift 7 keep the
                // current panel and any typed input, and so do null and null; a change from 7 to
                // null switches to APERTURA.
                if (fresh?.id != shift?.id) {
                    shift = fresh
                    setMode(
                        when {
                            fresh != null -> if (initialCierre) Mode.GATE else Mode.ABIERTA
                            else -> Mode.APERTURA
                        },
                    )
                }
            }
        }
    }

    /**
     * Every call builds a new node and drops the old panel, along with any state held only in its
     * controls.
     */
    private fun setMode(mode: Mode) {
        content.children.setAll(
            when (mode) {
                Mode.APERTURA -> apertura()
                Mode.ABIERTA -> abierta()
                Mode.GATE -> gate()
                Mode.CIERRE -> cierre()
                Mode.CERRADA -> cerrada()
            },
        )
    }

    // ── Apertura ──────────────────────────────────────────────────────────

    private fun apertura(): Node = VBox(20.0).apply {
        children += Ui.pageHeader(I.get("caja.eyebrow"), I.get("caja.apertura.title"), I.get("caja.apertura.subtitle"))
        children += cashierSelect()

        val total = Label().apply { styleClass.add("bold") }
        children += VBox(12.0).apply {
            children += Ui.kicker(I.get("caja.fondos.title"))
            // The listener recomputes the total on each edit of any fund field.
            children += amountGrid(fundFields) { updateTotal(total) }
        }
        // Runs after amountGrid has filled fundFields, so the first total reads the new fields.
        updateTotal(total)
        children += total

        children += Ui.contained(I.get("caja.abrir")).apply {
            maxWidth = Double.MAX_VALUE
            alignment = Pos.CENTER
            disableProperty().bind(app.offline)
            // Sends a map from currency code to the field text in wire form. The button is
            // disabled while app.offline is true.
            setOnAction { doOpen(fundFields.mapValues { Ui.wireAmount(it.value.text) }) }
        }
    }

    private fun cashierSelect(): Node {
        val box = ComboBox<UserDto>().apply {
            maxWidth = Double.MAX_VALUE
            items.setAll(cashiers)
            buttonCell = userCell()
            setCellFactory { userCell() }
            // Keeps the earlier pick when the select is rebuilt, such as on the result panel;
            // otherwise it takes the first cashier.
            selectedCashier?.let { selectionModel.select(it) } ?: selectionModel.selectFirst()
            selectionModel.selectedItemProperty().addListener { _, _, v -> selectedCashier = v }
            // Syncs the field after selectFirst, which may pick an item or, with an empty list,
            // leave null.
            selectedCashier = selectionModel.selectedItem
        }
        return VBox(4.0, Label(I.get("caja.cashier")).apply { styleClass.add("body2") }, box)
    }

    private fun userCell(): ListCell<UserDto> = object : ListCell<UserDto>() {
        override fun updateItem(item: UserDto?, empty: Boolean) {
            super.updateItem(item, empty)
            // Empty cells and null items show no text.
            text = if (empty || item == null) null else item.name
        }
    }

    /** A 2-column grid of labeled amount fields, one per [currencies] entry. */
    private fun amountGrid(fields: MutableMap<String, TextField>, onChange: () -> Unit): GridPane =
        GridPane().apply {
            hgap = 16.0; vgap = 16.0
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 50.0 },
                ColumnConstraints().apply { percentWidth = 50.0 },
            )
            // Clearing first keeps the map's keys in step with the grid built now, so callers
            // never read fields from a discarded panel.
            fields.clear()
            currencies.forEachIndexed { idx, c ->
                val field = Ui.amountField().apply {
                    textProperty().addListener { _, _, _ -> onChange() }
                    HBox.setHgrow(this, Priority.ALWAYS)
                }
                fields[c.code] = field
                val cell = VBox(
                    4.0,
                    Label("${c.code} — ${c.symbol}").apply { styleClass.add("body2") },
                    HBox(8.0, Flags.view(c.flag), field).apply { alignment = Pos.CENTER_LEFT },
                )
                // Two columns fill row by row. For example, index 2 goes to column 0, row 1, and
                // index 3 goes to column 1, row 1.
                add(cell, idx % 2, idx / 2)
            }
        }

    private fun updateTotal(label: Label) {
        var total = 0L
        for (c in currencies) {
            // A currency with no field counts as empty text.
            val entered = Ui.wireAmount(fundFields[c.code]?.text.orEmpty())
            // Input that fails to parse counts as 0, so half-typed values still produce a total.
            val units = runCatching { Money.parseScaled(entered) }.getOrElse { 0L }
            // Each amount is converted to PYG with that currency's scaled rate and added to the
            // running total.
            total += Money.convertToPyg(units, c.rateMinor)
        }
        label.text = I.get("caja.total.equivalente", Money.gs(total))
    }

    private fun doOpen(funds: Map<String, String>) {
        // Without a selected cashier the request is never sent.
        val cashier = selectedCashier ?: return
        app.scope.launch {
            try {
                val opened = app.api.openShift(
                    OpenShiftRequest(cashier.id, currencies.map { ShiftFundDto(it.code, funds[it.code] ?: "0") }),
                )
                Caches.replaceShift(opened)
                shift = opened
                app.toast.show(I.get("caja.toast.abierta"))
                // A successful open moves to the "pos" screen instead of showing ABIERTA.
                shell.navigateById("pos")
            } catch (e: Exception) {
                Log.error("caja", "doOpen failed", e)
                app.toast.show(errorText(e))
            }
        }
    }

    // ── Caja abierta (landing when a shift is open) ──────────────────────

    private fun abierta(): Node {
        // Shows the opening form when no shift is held.
        val s = shift ?: return apertura()
        return VBox(16.0).apply {
            children += Ui.pageHeader(
                I.get("caja.eyebrow"),
                I.get("caja.abierta.title"),
                tag = Ui.tag(I.get("caja.abierta.tag"), "accent"),
            )
            children += HBox(
                4.0,
                Label(s.cashierName).apply { styleClass.add("bold") },
                Label("— " + I.get("caja.abierta.apertura", formatDateTime(s.openedAt))),
            )
            children += VBox(8.0).apply {
                children += Ui.kicker(I.get("caja.fondos.iniciales"))
                for (f in s.funds) {
                    // A fund in a currency not in the live list still shows, with an empty flag
                    // and its code in place of the symbol.
                    val c = currencies.firstOrNull { it.code == f.currency }
                    val amount = Money.groupEsPy(Money.parseScaled(f.amount) / 100)
                    children += HBox(
                        8.0,
                        Flags.view(c?.flag.orEmpty()),
                        Label("${f.currency} — ${c?.symbol ?: f.currency} $amount").apply { styleClass.add("body2") },
                    ).apply { alignment = Pos.CENTER_LEFT }
                }
            }
            children += Ui.contained(I.get("caja.cerrar")).apply {
                disableProperty().bind(app.offline)
                // Closing always passes through the PIN gate.
                setOnAction { setMode(Mode.GATE) }
            }
        }
    }

    // ── PIN gate ──────────────────────────────────────────────────────────

    private fun gate(): Node {
        // lateinit lets the callback reach pad, which is still being constructed when the lambda
        // is written.
        lateinit var pad: PinPad
        pad = PinPad { pin ->
            app.scope.launch {
                try {
                    // Only a successful check moves to CIERRE. Any exception, including offline,
                    // clears the pad and shows the error.
                    app.api.verifyPin(pin)
                    setMode(Mode.CIERRE)
                } catch (e: Exception) {
                    pad.clear()
                    app.toast.show(errorText(e))
                }
            }
        }
        return VBox(20.0).apply {
            children += Ui.pageHeader(I.get("caja.eyebrow"), I.get("caja.gate.title"), I.get("caja.gate.subtitle"))
            children += StackPane(pad).apply { maxWidth = 280.0 }
        }
    }

    // ── Cierre de caja ────────────────────────────────────────────────────

    private fun cierre(): Node {
        val destination = ComboBox<AccountDto?>().apply {
            maxWidth = Double.MAX_VALUE
            // The leading null stands for no destination account and is selected by default.
            items.add(null)
            items.addAll(accounts)
            buttonCell = accountCell()
            setCellFactory { accountCell() }
            selectionModel.selectFirst()
        }

        return VBox(20.0).apply {
            children += Ui.pageHeader(I.get("caja.eyebrow"), I.get("caja.cierre.title"), I.get("caja.cierre.subtitle"))

            children += VBox(12.0).apply {
                children += Ui.kicker(I.get("caja.cierre.efectivo"))
                // The no-op callback means the closing grid keeps no running total.
                children += amountGrid(countedFields) { }
            }

            children += VBox(12.0).apply {
                children += Ui.kicker(I.get("caja.cierre.tarjetas"))
                children += GridPane().apply {
                    hgap = 16.0
                    columnConstraints.setAll(
                        ColumnConstraints().apply { percentWidth = 50.0 },
                        ColumnConstraints().apply { percentWidth = 50.0 },
                    )
                    add(
                        VBox(4.0, Label(I.get("caja.cierre.tarjeta.credito")).apply { styleClass.add("body2") }, cardCredit),
                        0, 0,
                    )
                    add(
                        VBox(4.0, Label(I.get("caja.cierre.tarjeta.debito")).apply { styleClass.add("body2") }, cardDebit),
                        1, 0,
                    )
                }
            }

            children += VBox(4.0, Label(I.get("caja.cierre.destino")).apply { styleClass.add("body2") }, destination)

            children += HBox(12.0).apply {
                // Goes back to the summary if a shift is still held, otherwise to the opening
                // form.
                children += Ui.outlined(I.get("caja.volver")).apply { setOnAction { setMode(if (shift != null) Mode.ABIERTA else Mode.APERTURA) } }
                children += Ui.spacer().apply { HBox.setHgrow(this, Priority.ALWAYS) }
                children += Ui.contained(I.get("caja.cerrar")).apply {
                    disableProperty().bind(app.offline)
                    // Sends the chosen account's id, or null for the none entry.
                    setOnAction { doClose(destination.selectionModel.selectedItem?.id) }
                }
            }
        }
    }

    private fun accountCell(): ListCell<AccountDto?> = object : ListCell<AccountDto?>() {
        override fun updateItem(item: AccountDto?, empty: Boolean) {
            super.updateItem(item, empty)
            // In a non-empty cell the null item shows the localized "none" text.
            text = if (empty) null else (item?.name ?: I.get("common.none"))
        }
    }

    private fun doClose(destinationId: Int?) {
        app.scope.launch {
            try {
                val closure = app.api.closeShift(
                    CloseShiftRequest(
                        countedCash = currencies.map {
                            // Every currency is sent, and a missing field is sent as wireAmount of
                            // empty text.
                            ShiftFundDto(it.code, Ui.wireAmount(countedFields[it.code]?.text.orEmpty()))
                        },
                        countedCardCredit = Ui.wireAmount(cardCredit.text),
                        countedCardDebit = Ui.wireAmount(cardDebit.text),
                        destinationAccountId = destinationId,
                    ),
                )
                // The shift is cleared in the cache and locally, and result is set before setMode
                // so that cerrada finds it.
                Caches.replaceShift(null)
                shift = null
                result = resultOf(closure)
                setMode(Mode.CERRADA)
            } catch (e: Exception) {
                Log.error("caja", "doClose failed", e)
                app.toast.show(errorText(e))
            }
        }
    }

    private fun resultOf(closure: ClosureDto): ClosureResultVM {
        val rows = closure.lines.map { line ->
            val type = if (line.kind == "card") I.get("caja.tabla.tarjetas") else I.get("caja.tabla.efectivo", line.currency.orEmpty())
            ClosureRow(
                type,
                Money.gs(Money.parseScaled(line.expectedPyg)),
                Money.gs(Money.parseScaled(line.countedPyg)),
                Money.gs(Money.parseScaled(line.differencePyg)),
            )
        }
        val diff = Money.parseScaled(closure.differencePyg)
        // The counted cash is read again from the fields so the next-shift button can reuse it as
        // opening funds.
        val counted = currencies.associate { it.code to Ui.wireAmount(countedFields[it.code]?.text.orEmpty()) }
        // The closure is balanced only when the total difference parses to exactly 0.
        return ClosureResultVM(rows, totalDiff = Money.gs(diff), balanced = diff == 0L, countedCash = counted)
    }

    // ── Cerrada (result) ──────────────────────────────────────────────────

    private fun cerrada(): Node {
        // Shows the opening form if no closure result is held.
        val r = result ?: return apertura()
        return VBox(16.0).apply {
            children += Ui.pageHeader(
                I.get("caja.eyebrow"),
                I.get("caja.cerrada.title"),
                tag = Ui.tag(if (r.balanced) I.get("caja.tag.cuadrada") else I.get("caja.tag.descuadre"), if (r.balanced) "neutral" else "accent"),
            )
            children += closureTable(r.rows)
            children += Label(I.get("caja.diferencia.total", r.totalDiff)).apply { styleClass.add("xbold") }

            children += VBox(12.0).apply {
                padding = Insets(24.0, 0.0, 0.0, 0.0)
                children += Ui.kicker(I.get("caja.siguiente.title"))
                children += Ui.muted(I.get("caja.siguiente.subtitle"))
                children += cashierSelect()
                children += HBox(12.0).apply {
                    children += Ui.contained(I.get("caja.siguiente.abrir")).apply {
                        disableProperty().bind(app.offline)
                        // Opens the next shift with the closing's counted cash as its funds, for
                        // the cashier picked in this panel's select.
                        setOnAction { doOpen(r.countedCash) }
                    }
                    children += Ui.textButton(I.get("caja.siguiente.terminar")).apply {
                        // Clears every input and returns to the opening form. result stays set but
                        // is no longer shown.
                        setOnAction { fundFields.values.forEach { it.clear() }; countedFields.values.forEach { it.clear() }; cardCredit.clear(); cardDebit.clear(); setMode(Mode.APERTURA) }
                    }
                }
            }
        }
    }

    /**
     * The header goes in row 0 and each closure row i goes in row i + 1, across columns of
     * 40/20/20/20 percent.
     */
    private fun closureTable(rows: List<ClosureRow>): Node = GridPane().apply {
        hgap = 0.0
        columnConstraints.setAll(
            ColumnConstraints().apply { percentWidth = 40.0 },
            ColumnConstraints().apply { percentWidth = 20.0 },
            ColumnConstraints().apply { percentWidth = 20.0 },
            ColumnConstraints().apply { percentWidth = 20.0 },
        )
        val heads = listOf(I.get("caja.tabla.tipo"), I.get("caja.tabla.esperado"), I.get("caja.tabla.contado"), I.get("caja.tabla.diferencia"))
        heads.forEachIndexed { col, h ->
            add(
                Label(h.uppercase()).apply {
                    styleClass.add("table-head")
                    maxWidth = Double.MAX_VALUE
                    // The amount columns, 1 to 3, are right-aligned in both the header and the
                    // cells.
                    if (col > 0) alignment = Pos.CENTER_RIGHT
                },
                col, 0,
            )
        }
        rows.forEachIndexed { i, row ->
            listOf(row.label, row.expected, row.counted, row.diff).forEachIndexed { col, text ->
                add(
                    Label(text).apply {
                        styleClass.add("table-cell")
                        if (col > 0) { styleClass.add("tnum"); alignment = Pos.CENTER_RIGHT }
                        maxWidth = Double.MAX_VALUE
                    },
                    col, i + 1,
                )
            }
        }
    }

    /**
     * Converts the offset timestamp to the system zone, and shows the raw string if parsing fails.
     */
    private fun formatDateTime(iso: String): String =
        runCatching {
            OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }.getOrElse { iso }

    /**
     * Offline errors show the offline banner text, API errors show their message, and anything
     * else shows its message or, failing that, its class name.
     */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }
}
