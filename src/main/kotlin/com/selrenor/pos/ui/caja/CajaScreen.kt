/*
 * Runs the register screen. A single StackPane holds the current view, and setMode rebuilds it for
 * one of five modes: opening, open, PIN gate, closing and closed. The starting mode comes from the
 * cached shift, and refreshShift then checks the server in the background, but only while no shift
 * event waits in the Outbox. Opening and closing change local state first (the Caches shift and
 * the `shift` field), then queue the event and ask the app to drain the Outbox. Amount fields are
 * rebuilt with their view, while the card fields and `result` outlive view changes. The closed
 * view reads `result`, so doClose must set it before switching modes.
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
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.ShiftPayload
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.sales.ShiftClosure
import com.selrenor.pos.session.PinVerifier
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Flags
import com.selrenor.pos.ui.components.PinPad
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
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
import javafx.util.Callback
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Caja (Register) screen — four-phase machine (Apertura -> Abierta ->
 * Cierre -> Cerrada sub-view) with a PIN gate before closing and the
 * reopen-with-leftover-cash shortcut after close.
 *
 * Offline-tolerant shift capture: the local cache is authoritative while
 * a pending shift event sits in the Outbox. OPEN/CLOSE are enqueued
 * ("shift" kind) instead of direct calls, and the closure is computed
 * locally from the cached master + every local sale since the open
 * (ShiftClosure).
 */
class CajaScreen(
    private val app: App,
    private val shell: AppShell,
    private val initialCierre: Boolean,
) {
    /**
     * GATE sits between ABIERTA and CIERRE, so closing always passes the PIN pad. setMode maps
     * each value to its own view builder.
     */
    private enum class Mode { APERTURA, ABIERTA, GATE, CIERRE, CERRADA }

    /**
     * ignoreUnknownKeys lets decoding accept extra fields. With explicitNulls = false, null
     * properties are left out when encoding, so the local OPEN result is written without its null
     * closedAt.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * This is the only container whose children change. view() wraps it once, and each setMode
     * replaces its single child.
     */
    private val content = StackPane()

    /**
     * Null means no open shift. doOpen, doClose and refreshShift replace this value, and
     * refreshShift compares it by identity to spot changes made while its request was out.
     */
    private var shift: ShiftDto? = Caches.shift()
    /**
     * Only doClose sets this. cerrada() falls back to the opening view when it is null.
     */
    private var result: ClosureResultVM? = null

    /**
     * A snapshot of the cached users taken at construction. It is not reloaded while the screen
     * lives.
     */
    private val cashiers: List<UserDto> = Caches.users()

    /**
     * Only PYG accounts are offered as the closing destination.
     */
    private val accounts: List<AccountDto> =
        Caches.accounts().filter { it.currency == "PYG" }

    // Rates are scaled to 4 decimals; the base currency is 1.0000.
    private val currencies: List<CurrencyVM> = run {
        // A non-base currency with no cached rate gets rateMinor 0L, and it still gets a field in
        // every amount grid.
        val rates = Caches.rates()
        Caches.currencies().map {
            CurrencyVM(
                it.code, it.flag, it.symbol,
                if (it.isBase) SaleMath.RATE_SCALE
                else rates[it.code]?.let { r -> Money.parseScaled(r, Money.RATE_DECIMALS) } ?: 0L,
            )
        }
    }

    /**
     * Starts as the first cached user, or null when there are none. doOpen quietly does nothing
     * while this is null.
     */
    private var selectedCashier: UserDto? = cashiers.firstOrNull()

    /**
     * Both maps are keyed by currency code in currency order. amountGrid clears and refills them
     * each time a view containing the grid is built.
     */
    private val fundFields = LinkedHashMap<String, TextField>()
    private val countedFields = LinkedHashMap<String, TextField>()
    /**
     * Unlike the grid fields, the card fields are built once per screen and reattached by each
     * cierre() call, so their text survives going back and forth between views.
     */
    private val cardCredit = Ui.amountField()
    private val cardDebit = Ui.amountField()

    /**
     * Picks the first view from the cached shift alone, so the screen shows something without
     * waiting for the network. initialCierre sends an open shift straight to the PIN gate.
     */
    fun view(): Parent {
        setMode(
            when {
                shift != null -> if (initialCierre) Mode.GATE else Mode.ABIERTA
                else -> Mode.APERTURA
            },
        )
        // Runs after the first setMode, so a server answer can replace the view that is already
        // shown.
        refreshShift()
        val page = StackPane(content).apply { maxWidth = 720.0 }
        return ScrollPane(page).apply {
            isFitToWidth = true
            styleClass.add("edge-to-edge")
        }
    }

    /** Online: reconcile the cached open-shift with the server in the
     *  background, only while no local shift event is pending — a queued
     *  OPEN/CLOSE is authoritative until it drains. */
    private fun refreshShift() {
        // A queued OPEN or CLOSE has not reached the server yet, so the server's answer would be
        // out of date.
        if (Outbox.hasPendingShift()) return
        // This reference is used for the identity check once the request returns.
        val before = shift
        app.scope.launch {
            try {
                val fresh = app.api.openShiftOrNull()
                // An OPEN or CLOSE done while the request was out wins over its answer too.
                if (shift !== before || Outbox.hasPendingShift()) return@launch
                // The cache takes the server copy even when the id is unchanged, but the view is
                // rebuilt only when the id differs. For example, cached id 7 and server id 7
                // leaves the view as is, while a server null clears `shift` and shows the opening
                // view.
                Caches.replaceShift(fresh)
                if (fresh?.id != shift?.id) {
                    shift = fresh
                    setMode(
                        if (fresh != null) {
                            if (initialCierre) Mode.GATE else Mode.ABIERTA
                        } else {
                            Mode.APERTURA
                        },
                    )
                }
            } catch (_: Throwable) {
                // Network down: keep the cached (authoritative) state.
            }
        }
    }

    /**
     * Each call builds a fresh view. Views with amount grids therefore get new, empty fields, and
     * cashierSelect picks up the current selectedCashier again.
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

    // ── Apertura ────────────────────────────────────────────────────────

    private fun apertura(): Node {
        // The opening view has a cashier picker, one fund field per currency, a running PYG total
        // and the open button.
        val root = VBox(20.0)
        root.children.add(
            Ui.pageHeader(
                I.get("caja.eyebrow"),
                I.get("caja.apertura.title"),
                I.get("caja.apertura.subtitle"),
            ),
        )
        root.children.add(cashierSelect())

        val total = Label().apply { styleClass.add("bold") }
        root.children.add(
            VBox(12.0).apply {
                children.add(Ui.kicker(I.get("caja.fondos.title")))
                // Every keystroke in any fund field recomputes the total label.
                children.add(amountGrid(fundFields) { updateTotal(total) })
            },
        )
        // Sets the label before anything is typed, so it shows the equivalent of all-empty fields.
        updateTotal(total)
        root.children.add(total)

        root.children.add(
            Ui.contained(I.get("caja.abrir")).apply {
                maxWidth = Double.MAX_VALUE
                alignment = Pos.CENTER
                // Fund texts are turned into wire strings per currency code when the button is
                // clicked, not when the view is built.
                setOnAction { doOpen(fundFields.mapValues { Ui.wireAmount(it.value.text) }) }
            },
        )
        return root
    }

    private fun cashierSelect(): Node {
        // The listener is attached after the first selection, so that first selection does not
        // reach selectedCashier through it.
        val combo = ComboBox<UserDto>().apply {
            maxWidth = Double.MAX_VALUE
            items.setAll(cashiers)
            buttonCell = userCell()
            cellFactory = Callback { userCell() }
            val s = selectedCashier
            if (s != null) selectionModel.select(s) else selectionModel.selectFirst()
            selectionModel.selectedItemProperty().addListener { _, _, v -> selectedCashier = v }
        }
        // This read-back records the preselected user, since the listener missed that selection.
        selectedCashier = combo.selectionModel.selectedItem
        return VBox(4.0).apply {
            children.add(Label(I.get("caja.cashier")).apply { styleClass.add("body2") })
            children.add(combo)
        }
    }

    /** The cached users hold only id and full name, so the cell shows the name alone. */
    private fun userCell() = UserListCell()

    private fun amountGrid(
        fields: MutableMap<String, TextField>,
        onChange: () -> Unit,
    ): GridPane {
        // Clearing the map first means the map only ever points at the fields of the latest grid.
        fields.clear()
        val grid = GridPane().apply {
            hgap = 16.0
            vgap = 16.0
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 50.0 },
                ColumnConstraints().apply { percentWidth = 50.0 },
            )
        }
        // Fields are laid out two per row: index i goes to column i % 2 and row i / 2, so the
        // third currency (i = 2) lands in column 0, row 1.
        currencies.forEachIndexed { i, c ->
            val field = Ui.amountField()
            field.textProperty().addListener { _, _, _ -> onChange() }
            HBox.setHgrow(field, Priority.ALWAYS)
            fields[c.code] = field
            grid.add(
                VBox(4.0).apply {
                    children.add(
                        Label("${c.code} \u2014 ${c.symbol}").apply { styleClass.add("body2") },
                    )
                    children.add(
                        HBox(8.0, Flags.view(c.flag), field).apply { alignment = Pos.CENTER_LEFT },
                    )
                },
                i % 2,
                i / 2,
            )
        }
        return grid
    }

    /**
     * Text that Money.parseScaled rejects counts as 0. Each currency is converted with its
     * rateMinor and added to one PYG sum, which Money.gs formats into the label.
     */
    private fun updateTotal(label: Label) {
        var pyg = 0L
        currencies.forEach { c ->
            val major = Ui.wireAmount(fundFields[c.code]?.text ?: "")
            val minor = runCatching { Money.parseScaled(major) }.getOrDefault(0L)
            pyg += Money.convertToPyg(minor, c.rateMinor)
        }
        label.text = I.get("caja.total.equivalente", Money.gs(pyg))
    }

    // ── Shift open/close — enqueued, never direct ───────────────────────

    private fun enqueueShift(op: String, action: String, requestJson: String, resultJson: String) {
        // One fresh UUID is passed as both identifier arguments. The payload bundles the
        // operation, the exact request JSON and the locally built result JSON.
        val uuid = UUID.randomUUID().toString()
        Outbox.enqueue(
            "shift", uuid, uuid, action,
            json.encodeToString(ShiftPayload(op = op, requestJson = requestJson, resultJson = resultJson)),
        )
    }

    private fun doOpen(funds: Map<String, String>) {
        // With no cashier selected, opening does nothing and shows no message.
        val cashier = selectedCashier ?: return
        try {
            val body = OpenShiftRequest(
                cashierUserId = cashier.id,
                funds = currencies.map { ShiftFundDto(it.code, funds[it.code] ?: "0") },
            )
            // The local copy carries id -1 and the current session's branch and user, and it is
            // built before any server contact. refreshShift later compares ids against it.
            val local = ShiftDto(
                id = -1,
                branchId = SessionStore.session?.branchId ?: 0,
                cashierUserId = cashier.id,
                cashierName = cashier.fullName,
                openedBy = SessionStore.session?.userId ?: 0,
                openedByName = SessionStore.session?.fullName ?: "",
                openedAt = Instant.now().toString(),
                closedAt = null,
                funds = body.funds,
            )
            // The event is queued before the cache and `shift` change. If encoding or enqueueing
            // throws, the screen stays in its previous state and a toast shows the error.
            enqueueShift(
                "OPEN", "create",
                json.encodeToString(body),
                json.encodeToString(local),
            )
            Caches.replaceShift(local)
            shift = local
            app.toast.show(I.get("caja.toast.abierta"))
            shell.navigateById("pos")
            // The drain is requested only after the local state and navigation are done, so the UI
            // never waits on the network.
            app.drainOutbox()
        } catch (e: Exception) {
            Log.error("caja", "doOpen failed", e)
            app.toast.show(errorText(e))
        }
    }

    // ── Abierta ─────────────────────────────────────────────────────────

    private fun abierta(): Node {
        // If the shift vanished, for example after a background refresh, the opening view is shown
        // instead.
        val s = shift ?: return apertura()
        val root = VBox(16.0)
        root.children.add(
            Ui.pageHeader(
                I.get("caja.eyebrow"),
                I.get("caja.abierta.title"),
                null,
                Ui.tag(I.get("caja.abierta.tag"), "accent"),
            ),
        )
        root.children.add(
            HBox(4.0).apply {
                children += Label(s.cashierName).apply { styleClass.add("bold") }
                children += Label("\u2014 " + I.get("caja.abierta.apertura", formatDateTime(s.openedAt)))
            },
        )
        root.children.add(
            VBox(8.0).apply {
                children.add(Ui.kicker(I.get("caja.fondos.iniciales")))
                // Funds are listed in the order stored on the shift. A code not in `currencies`
                // gets an empty flag, and the code itself stands in as its symbol.
                s.funds.forEach { f ->
                    val c = currencies.firstOrNull { it.code == f.currency }
                    val amt = Money.groupEsPy(Money.parseScaled(f.amount) / 100)
                    children.add(
                        HBox(8.0, Flags.view(c?.flag ?: ""),
                            Label("${f.currency} \u2014 ${c?.symbol ?: f.currency} $amt").apply {
                                styleClass.add("body2")
                            }).apply { alignment = Pos.CENTER_LEFT },
                    )
                }
            },
        )
        root.children.add(
            Ui.contained(I.get("caja.cerrar")).apply { setOnAction { setMode(Mode.GATE) } },
        )
        return root
    }

    private fun gate(): Node {
        // lateinit lets the PIN callback refer to the pad it is passed to.
        lateinit var pad: PinPad
        pad = PinPad { pin ->
            app.scope.launch {
                try {
                    // PinVerifier falls back to the cached PIN digest when offline. A null means
                    // the PIN passed; otherwise its refusal is shown on the pad.
                    val err = PinVerifier.verify(app.api, pin)
                    if (err != null) pad.error = err
                    else setMode(Mode.CIERRE)
                } catch (e: Exception) {
                    // The pad is cleared on a failed check, so the next PIN starts empty.
                    pad.clear()
                    Log.error("caja", "gate failed", e)
                    pad.error = errorText(e)
                }
            }
        }
        return VBox(20.0).apply {
            children.add(
                Ui.pageHeader(I.get("caja.eyebrow"), I.get("caja.gate.title"), I.get("caja.gate.subtitle")),
            )
            children.add(StackPane(pad).apply { maxWidth = 280.0 })
        }
    }

    // ── Cierre ──────────────────────────────────────────────────────────

    private fun cierre(): Node {
        // The first item is null, which means no destination account, and it is selected by
        // default. accountCell renders it with the no-account label.
        val destination = ComboBox<AccountDto?>().apply {
            maxWidth = Double.MAX_VALUE
            items.add(null)
            items.addAll(accounts)
            buttonCell = accountCell()
            cellFactory = Callback { accountCell() }
            selectionModel.selectFirst()
        }
        val root = VBox(20.0).apply {
            children.add(
                Ui.pageHeader(I.get("caja.eyebrow"), I.get("caja.cierre.title"), I.get("caja.cierre.subtitle")),
            )
            children.add(
                VBox(12.0).apply {
                    children.add(Ui.kicker(I.get("caja.cierre.efectivo")))
                    // The no-op callback means no running total is shown while counting.
                    children.add(amountGrid(countedFields) { })
                },
            )
            children.add(
                VBox(12.0).apply {
                    children.add(Ui.kicker(I.get("caja.cierre.tarjetas")))
                    children.add(
                        GridPane().apply {
                            hgap = 16.0
                            columnConstraints.setAll(
                                ColumnConstraints().apply { percentWidth = 50.0 },
                                ColumnConstraints().apply { percentWidth = 50.0 },
                            )
                            add(
                                VBox(4.0, Label(I.get("caja.cierre.tarjeta.credito")).apply { styleClass.add("body2") }, cardCredit),
                                0,
                                0,
                            )
                            add(
                                VBox(4.0, Label(I.get("caja.cierre.tarjeta.debito")).apply { styleClass.add("body2") }, cardDebit),
                                1,
                                0,
                            )
                        },
                    )
                },
            )
            children.add(
                VBox(4.0, Label(I.get("caja.cierre.destino")).apply { styleClass.add("body2") }, destination),
            )
            children.add(
                HBox(12.0).apply {
                    children += Ui.outlined(I.get("caja.volver")).apply {
                        // Going back does not pass through the gate again, but pressing close from
                        // the open view does.
                        setOnAction { setMode(if (shift != null) Mode.ABIERTA else Mode.APERTURA) }
                    }
                    children += Ui.spacer().apply { HBox.setHgrow(this, Priority.ALWAYS) }
                    children += Ui.contained(I.get("caja.cerrar")).apply {
                        // The selected account's id is passed, or null for the no-account row.
                        setOnAction { doClose(destination.selectionModel.selectedItem?.id) }
                    }
                },
            )
        }
        return root
    }

    private fun accountCell() = object : ListCell<AccountDto?>() {
        // Empty cells show no text, while the null item in a filled cell shows the no-account
        // label.
        override fun updateItem(item: AccountDto?, empty: Boolean) {
            super.updateItem(item, empty)
            text = if (empty) null else item?.name ?: I.get("caja.cierre.cuenta.ninguna")
        }
    }

    /**
     * Computes the closure locally from the counted amounts and every
     * local sale since the open — works offline. The result and the exact
     * request are both kept for the queued CLOSE.
     */
    private fun doClose(destinationId: Int?) {
        // The same counted fields feed two things: wire strings for the queued request and minor
        // amounts for the local closure. The card amounts enter the closure as one sum of credit
        // plus debit.
        val s = shift ?: return
        try {
            val body = CloseShiftRequest(
                countedCash = currencies.map {
                    ShiftFundDto(it.code, Ui.wireAmount(countedFields[it.code]?.text ?: ""))
                },
                cardCreditPyg = Ui.wireAmount(cardCredit.text),
                cardDebitPyg = Ui.wireAmount(cardDebit.text),
                destinationAccountId = destinationId,
            )
            val closure = ShiftClosure.compute(
                openShift = s,
                sales = Outbox.salesSince(boundaryOf(s)).map(ShiftClosure::contributionOf),
                currencies = currencies.map { ShiftClosure.CurrencyRate(it.code, it.rateMinor) },
                countedCashMinor = currencies.associate { it.code to wireMinor(countedFields[it.code]?.text) },
                cardCountedPygMinor = wireMinor(cardCredit.text) + wireMinor(cardDebit.text),
                destinationAccountId = destinationId,
                closedByName = SessionStore.session?.fullName ?: "",
                closedAt = OffsetDateTime.now().toString(),
            )
            // The event is queued before the local shift is cleared. If compute or enqueue throws,
            // the shift stays open and the closing view stays on screen.
            enqueueShift(
                "CLOSE", "update",
                json.encodeToString(body),
                json.encodeToString(closure),
            )
            Caches.replaceShift(null)
            shift = null
            // This must come before setMode, because cerrada() reads `result`. It also copies the
            // counted texts before any later rebuild.
            result = resultOf(closure)
            setMode(Mode.CERRADA)
            app.drainOutbox()
        } catch (e: Exception) {
            Log.error("caja", "doClose failed", e)
            app.toast.show(errorText(e))
        }
    }

    /** The local boundary the cash sums count from. openedAt is parsed
     *  as an OffsetDateTime or a bare Instant; anything unparseable
     *  counts everything local. */
    private fun boundaryOf(s: ShiftDto): Instant =
        runCatching { OffsetDateTime.parse(s.openedAt).toInstant() }
            .getOrElse {
                runCatching { Instant.parse(s.openedAt) }.getOrDefault(Instant.EPOCH)
            }

    /**
     * Null, empty or unparsable text gives 0L, so a blank counted field adds nothing.
     */
    private fun wireMinor(text: String?): Long =
        runCatching { Money.parseScaled(Ui.wireAmount(text ?: "")) }.getOrDefault(0L)

    /**
     * Turns closure lines into display rows: "card" lines get the card label, and every other line
     * is labelled with its currency code. Each amount is formatted with Money.gs.
     */
    private fun resultOf(closure: ClosureDto): ClosureResultVM {
        val rows = closure.lines.map { line ->
            ClosureRow(
                label = if (line.kind == "card") {
                    I.get("caja.tabla.tarjetas")
                } else {
                    I.get("caja.tabla.efectivo", line.currency ?: "")
                },
                expected = Money.gs(Money.parseScaled(line.expectedPyg)),
                counted = Money.gs(Money.parseScaled(line.countedPyg)),
                diff = Money.gs(Money.parseScaled(line.differencePyg)),
            )
        }
        // The shift counts as balanced only when the total difference parses to exactly 0. Any
        // non-zero value, however small, gives the mismatch tag.
        val diffMinor = Money.parseScaled(closure.differencePyg)
        return ClosureResultVM(
            rows = rows,
            totalDiff = Money.gs(diffMinor),
            balanced = diffMinor == 0L,
            countedCash = currencies.associate { c ->
                c.code to Ui.wireAmount(countedFields[c.code]?.text ?: "")
            },
        )
    }

    // ── Cerrada (+ reopening with leftover cash) ────────────────────────

    private fun cerrada(): Node {
        // Without a closure result, for example when this view is built before any close, the
        // opening view is shown.
        val r = result ?: return apertura()
        val root = VBox(16.0)
        root.children.add(
            Ui.pageHeader(
                I.get("caja.eyebrow"),
                I.get("caja.cerrada.title"),
                null,
                Ui.tag(
                    if (r.balanced) I.get("caja.tag.cuadrada") else I.get("caja.tag.descuadre"),
                    if (r.balanced) "neutral" else "accent",
                ),
            ),
        )
        root.children.add(closureTable(r.rows))
        root.children.add(Label(I.get("caja.diferencia.total", r.totalDiff)).apply { styleClass.add("xbold") })

        root.children.add(
            VBox(12.0).apply {
                padding = Insets(24.0, 0.0, 0.0, 0.0)
                children.add(Ui.kicker(I.get("caja.siguiente.title")))
                children.add(Ui.muted(I.get("caja.siguiente.subtitle")))
                // The picker keeps the cashier chosen earlier, since selectedCashier outlives the
                // view.
                children.add(cashierSelect())
                children.add(
                    HBox(12.0).apply {
                        children += Ui.contained(I.get("caja.siguiente.abrir")).apply {
                            // Reopens straight away, using the cash counted at close as the new
                            // opening funds.
                            setOnAction { doOpen(r.countedCash) }
                        }
                        children += Ui.textButton(I.get("caja.siguiente.terminar")).apply {
                            setOnAction {
                                fundFields.values.forEach { it.clear() }
                                countedFields.values.forEach { it.clear() }
                                // The card fields outlive views, so clearing them keeps old card
                                // totals out of the next close.
                                cardCredit.clear()
                                cardDebit.clear()
                                setMode(Mode.APERTURA)
                            }
                        }
                    },
                )
            },
        )
        return root
    }

    /** Closure table: an uppercase header row, then one row per closure
     *  line with right-aligned amounts. */
    private fun closureTable(rows: List<ClosureRow>): Node {
        // The four columns are split 40/20/20/20. Headers go in row 0 and closure row i goes in
        // grid row i + 1.
        val grid = GridPane().apply {
            hgap = 0.0
            columnConstraints.setAll(
                ColumnConstraints().apply { percentWidth = 40.0 },
                ColumnConstraints().apply { percentWidth = 20.0 },
                ColumnConstraints().apply { percentWidth = 20.0 },
                ColumnConstraints().apply { percentWidth = 20.0 },
            )
        }
        val headers = listOf(
            I.get("caja.tabla.tipo"),
            I.get("caja.tabla.esperado"),
            I.get("caja.tabla.contado"),
            I.get("caja.tabla.diferencia"),
        )
        headers.forEachIndexed { col, h ->
            grid.add(
                Label(h.uppercase()).apply {
                    styleClass.add("table-head")
                    maxWidth = Double.MAX_VALUE
                    // The label column stays left-aligned, and every amount column is
                    // right-aligned.
                    if (col > 0) alignment = Pos.CENTER_RIGHT
                },
                col,
                0,
            )
        }
        rows.forEachIndexed { i, row ->
            listOf(row.label, row.expected, row.counted, row.diff).forEachIndexed { col, v ->
                grid.add(
                    Label(v).apply {
                        styleClass.add("table-cell")
                        if (col > 0) {
                            styleClass.add("tnum")
                            alignment = Pos.CENTER_RIGHT
                        }
                        maxWidth = Double.MAX_VALUE
                    },
                    col,
                    i + 1,
                )
            }
        }
        return grid
    }

    /**
     * Shows the time in the system zone as day/month/year and hours:minutes. Text that does not
     * parse as an OffsetDateTime is returned unchanged.
     */
    private fun formatDateTime(iso: String): String =
        runCatching {
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        }.getOrElse { iso }

    /** Friendly error text: the offline banner, the API message, or the
     *  exception's message (falling back to its class name). */
    private fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message.orEmpty()
        else -> e.message ?: e.javaClass.simpleName
    }
}
