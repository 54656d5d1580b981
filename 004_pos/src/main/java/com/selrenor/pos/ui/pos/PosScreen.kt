package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlinx.coroutines.Job

class PosScreen(private val app: App, private val shell: AppShell) {
    private val products: List<PosProduct> = Caches.products().map {
        PosProduct(
            dto = it,
            priceV = Money.parseScaled(it.price.amount),
            ivaPct = if (it.ivaRate == "0.1000") "10%" else "5%",
        )
    }
    private val groups: List<ProductGroupDto> = Caches.groups()
    private var customers: List<CustomerVM> = emptyList()

    /**
     * Monedas de pago con su cotización del caché. La base tiene tasa 1 (scale 4);
     * una moneda sin cotización queda en 0.
     */
    private val currencies: List<PayCurrency> = run {
        val rates = Caches.rates()
        Caches.currencies().map { c ->
            PayCurrency(
                code = c.code,
                flag = c.flag,
                symbol = c.symbol,
                rate = if (c.isBase) 10_000L else rates[c.code]?.let { Money.parseScaled(it, 4) } ?: 0L,
            )
        }
    }

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()
    private var customer: CustomerVM? = null
    private var payMethod = "cash"
    private var payCurrency = "PYG" // moneda del pago en curso
    private var condition = "cash"

    private var creditRequest: Pair<Int, String>? = null
    private var pollJob: Job? = null
    private var searchJob: Job? = null
    // live regions (re-rendered in place)
    private val cartBox = VBox()
    private val totalsBox = VBox(4.0)
    private val paymentsBox = VBox(4.0)
    private val cobroHeader = Label().apply {
        styleClass += "muted"; styleClass += "body2"
    } // pestaña Cobro
    private val cobroTitle = Ui.kicker(I.get("pos.cobro.title"))
    private val creditBox = VBox(12.0)
    private lateinit var paymentSection: VBox // sección de pago
    private lateinit var contadoButton: Button
    private lateinit var creditoButton: Button
    private val payTotalsBox = VBox(4.0)
    private val gridPane = TilePane().apply {
        hgap = 12.0; vgap = 12.0; prefColumns = 4; prefTileWidth = 190.0
    }
    private val listPane = VBox().apply {
        styleClass += "bordered"
    } // vista tabla
    private val productScroll = ScrollPane().apply {
        isFitToWidth = true
    }
    private var listView = ConfigStore.posListView // vista galería/tabla persistida
    private val scanField = TextField().apply {
        promptText = I.get("pos.scan.placeholder")
    }
    private val searchField = TextField().apply {
        promptText = I.get("pos.search.placeholder")
    }
    private var groupFilter: Int? = null // grupo seleccionado
    private val tabArticulos = Button(I.get("pos.tab.articulos")).apply {
        styleClass.setAll("tab-button")
    }
    private val tabCobro = Button(I.get("pos.tab.cobro")).apply {
        styleClass.setAll("tab-button")
    }
    private val leftContent = StackPane()
    private lateinit var articulosView: Node
    private lateinit var cobroView: Node
    private val cobrarButton = Ui.contained(I.get("pos.cobrar"))
    private val confirmarButton = Ui.contained(I.get("pos.cobro.confirmar"))
    private val clienteName = Label().apply {
        styleClass += listOf("bold", "body2")
    }
    private val clienteDoc = Ui.muted("", "body2")
    private val payAmountField = Ui.amountField()
    private val conversionLabel = Ui.muted("", "body2")
    private var currencyButtons: Map<String, Button> = emptyMap()
    private lateinit var cardButton: Button
    private var keyFilter: ((KeyEvent) -> Unit)? = null

    fun view(): Parent {
        // Without an open shift, none of the sale UI is built; the lateinit views stay
        // uninitialised, and only the no-shift panel is returned.
        val shift = Caches.shift() ?: return noShiftPanel()
        articulosView = buildArticulos()
        cobroView = buildCobro()

        // Tab switcher
        tabArticulos.setOnAction { selectTab(0) }
        tabCobro.setOnAction { selectTab(1) }

        val scanBar = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            scanField.maxWidth = 420.0; HBox.setHgrow(scanField, Priority.ALWAYS)
            // The field is cleared before onScan runs, so the next scan starts empty even if
            // handling the current one is slow or fails.
            scanField.setOnAction { val sku = scanField.text; scanField.clear(); sku?.let { onScan(it) } }
            children += scanField
            children += Ui.muted(I.get("pos.caja.label", shift.cashierName), "body2")
            children += Region().also { HBox.setHgrow(it, Priority.ALWAYS) }
            children += Ui.textButton(I.get("pos.reimprimir.button")).apply {
                graphic = Icons.label("\ue8ad", 16.0)
                setOnAction { reimprimirUltimo() }
            }
        }

        val tabBar = HBox(4.0, tabArticulos, tabCobro)

        val left = VBox(16.0, scanBar, tabBar, leftContent).apply { HBox.setHgrow(this, Priority.ALWAYS) }
        val right = buildCartPanel().apply { minWidth = 380.0; maxWidth = 380.0 }
        // The tab must be selected after articulosView and cobroView are assigned, because
        // selectTab reads both lateinit fields.
        selectTab(0)
        refreshCart()
        refreshClient()
        loadCustomers()

        return HBox(24.0, left, right).also { installShortcuts(it) }
    }

    /** Bloqueo sin turno: abrirlo solo si el permiso `caja` lo otorga; si no, indicación. */
    private fun noShiftPanel(): Parent {
        val canOpen = SessionStore.has("caja")
        val box = VBox(12.0).apply {
            maxWidth = 480.0
            children += Ui.kicker(I.get("pos.eyebrow"))
            children += Ui.h3(I.get("pos.noshift.title"))
            children += Ui.muted(
                if (canOpen) I.get("pos.noshift.canopen") else I.get("pos.noshift.cannotopen"), "body2",
            ).apply { isWrapText = true }
            if (canOpen) children += Ui.contained(I.get("pos.noshift.go")).apply { setOnAction { shell.go("caja") } }
        }
        return StackPane(box)
    }

    // ----- atajos de scanner/teclado (capturados en cualquier pestaña) -----
    /** F1 Efectivo, F2 Tarjeta, F3 Tasa, F4 Cobrar, F9 Anular, Esc cancelar/atrás. */
    private fun installShortcuts(root: Parent) {
        // The Scene does not exist yet when view() returns, so the filter and initial focus wait
        // until the root is attached.
        root.sceneProperty().addListener { _, _, sc ->
            if (sc != null) {
                attachFilter(sc); scanField.requestFocus()
            }
        }
        // This covers a root that already has a scene when this runs; the listener above would not
        // fire for it.
        root.scene?.let { attachFilter(it); scanField.requestFocus() }
    }

    private fun attachFilter(sc: Scene) {
        // Every branch of the `when` yields true or false, and the whole expression is also false
        // when a dialog or backdrop is showing. The result is discarded, though, and the event is
        // never consumed, so a handled key still reaches the focused control.
        val f: (KeyEvent) -> Unit = filter@{
            val inScan = scanField.isFocused
            val plainKey = !it.isControlDown && !it.isAltDown && !it.isMetaDown
            val inPay = payMethod == "cash" && (paymentsBox.isFocused || payAmountField.isFocused)
            val noSurface = dialogActive() == null && AppBackdrop.current == null
            // `noSurface && when` short-circuits. While a dialog or backdrop is showing, none of
            // the branches run, so no shortcut changes payment state underneath it.
            noSurface && when {
                it.code == KeyCode.F1 -> {
                    payMethod = "cash"; showSurface("pos.cobro.confirmar"); true
                }

                it.code == KeyCode.F2 -> {
                    payMethod = "card"; showSurface("pos.cobro.confirmar"); true
                }

                it.code == KeyCode.F3 -> {
                    openExchangeRates(); true
                }

                it.code == KeyCode.F9 -> {
                    if (cart.isNotEmpty()) cancelSale(); true
                }

                // F4 needs at least one registered payment, and it is ignored while the scan field
                // has focus, so a scanner-typed key cannot confirm a sale.
                it.code == KeyCode.F4 && payments.isNotEmpty() && !inScan -> {
                    selectTab(1); confirmarDialog(); true
                }

                (it.code == KeyCode.ESCAPE || it.code == KeyCode.BACK_SPACE) && inPay -> {
                    selectTab(0); true
                }

                it.code == KeyCode.ESCAPE && cart.isNotEmpty() && !inScan -> {
                    cancelSale(); true
                }

                it.code == KeyCode.ENTER && payMethod == "cash" && paymentsBox.isFocused && !inScan -> {
                    confirmarDialog(); true
                }

                // Typing a printable key while the payments box has focus replaces the whole
                // amount with that character and puts the caret after it. Modifier chords are
                // skipped so Ctrl/Alt shortcuts do not overwrite the amount.
                plainKey && it.text.isNotEmpty() && !it.text.isBlank() && payMethod == "cash"
                        && paymentsBox.isFocused && !inScan -> {
                    payAmountField.text = it.text; payAmountField.positionCaret(it.text.length); true
                }

                else -> false
            }
        }
        // This is an event filter on the Scene, not a handler on a node, so shortcuts fire on any
        // tab and before the focused control sees the key. A second scene attachment adds another
        // filter; only the latest is kept in keyFilter.
        sc.addEventFilter(KeyEvent.KEY_PRESSED, f)
        keyFilter = f
    }

    // ----- navegación + pestañas + layout -----
    private fun cancelSale() {
        // Refreshing the cart and payments keeps totals and the payments list in step after both
        // are emptied. The cart returns to the Artículos tab.
        cart.clear(); payments.clear(); refreshCart(); refreshPayments(); selectTab(0)
    }

    private fun selectTab(i: Int) {
        tabArticulos.styleClass.removeAll("tab-button-active")
        tabCobro.styleClass.removeAll("tab-button-active")
        if (i == 0) {
            tabArticulos.styleClass += "tab-button-active"; leftContent.children.setAll(articulosView)
        } else {
            // The header and payments are refreshed before the Cobro view is shown, so it never
            // displays figures left over from an earlier sale.
            tabCobro.styleClass += "tab-button-active"; refreshCobroHeader(); refreshPayments(); leftContent.children.setAll(cobroView)
        }
    }

    private fun refreshTabLabels() {
        // The tab label shows the payment count only when there is at least one, for example
        // "Cobro (2)".
        tabCobro.text = I.get("pos.tab.cobro") + if (payments.isNotEmpty()) " (${payments.size})" else ""
    }

}
