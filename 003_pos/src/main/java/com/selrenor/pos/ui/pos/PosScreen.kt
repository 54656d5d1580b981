/*
 * Builds the point-of-sale screen, and with no open shift it shows only a panel offering to open
 * one. With a shift, it shows a left column (scan bar, two tab buttons, swappable content) and a
 * fixed right ticket panel. The sale state (cart, payments, customer, condition, credit request)
 * sits in mutable fields and is redrawn by the refresh methods after each change. Products, groups
 * and currencies are read from Caches once per instance, while searches and customers show cached
 * data first and then replace it with network results through post. Keys F1 to F4 and Escape are
 * caught by a key filter on whichever scene holds the root.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import javafx.geometry.Insets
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
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * POS screen — two tabs (artículos / cobro):
 *  • Left: scan bar + tabs + grid/list of articles.
 *  • Right: persistent ticket panel (customer, product table, totals, charge).
 *  • "Cobro" tab: customer + condition (Contado/Crédito), multi-currency with an
 *    OFFLINE converter (rates from the sync).
 * Without an open shift it does not offer to sell.
 */
class PosScreen(private val app: App, private val shell: AppShell) {

    /**
     * Cancelled together with searchJob when the scan field fires, before a new search starts.
     */
    private var pollJob: Job? = null
    /**
     * Holds the latest search coroutine, so a new scan cancels a pending one still inside its 350
     * ms delay.
     */
    private var searchJob: Job? = null

    // ---- sale state ----
    private val products: List<PosProduct> = Caches.products().map { dto ->
        PosProduct(dto, Money.parseScaled(dto.price.amount),
            if (dto.ivaRate == "0.1000") "10%" else "5%")
    }
    /**
     * Read once from the cache when the screen is constructed, not refreshed afterwards.
     */
    private val groups = Caches.groups()
    private var customers: List<CustomerVM> = emptyList()
    /**
     * The base currency gets SaleMath.RATE_SCALE as its rate. Others parse the cached rate with
     * Money.RATE_DECIMALS, and a currency with no cached rate gets 0.
     */
    private val currencies: List<PayCurrency> = run {
        val rates = Caches.rates()
        Caches.currencies().map { c ->
            PayCurrency(c.code, c.flag, c.symbol,
                if (c.isBase) SaleMath.RATE_SCALE else (rates[c.code]?.let { Money.parseScaled(it, Money.RATE_DECIMALS) } ?: 0L))
        }
    }

    /**
     * Cleared by both cancelSale and resetSale, then redrawn through refreshCart.
     */
    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()                    // record (Cobro tab)
    /**
     * Null means no customer is chosen, and refreshClient then shows the pos.cliente.none text
     * with an empty document line.
     */
    private var customer: CustomerVM? = null
    /**
     * Starts as "cash", and F3 sets it to "qr" without redrawing anything.
     */
    private var payMethod = "cash"
    private var payCurrency = "PYG"
    /**
     * resetSale sets this back to "cash", but cancelSale leaves it as it is.
     */
    private var condition = "cash"
    /**
     * Cleared only by resetSale; cancelSale keeps it.
     */
    private var creditRequest: Pair<Int, String>? = null

    // ---- live nodes (references) ----
    private val cartBox = VBox()
    /**
     * Placed above the total bar in the ticket panel.
     */
    private val totalsBox = VBox(4.0)
    private val paymentsBox = VBox(4.0)
    private val cobroHeader = Label().apply { styleClass += "muted"; styleClass += "body2" }
    private val cobroTitle = Ui.kicker(I.get("pos.cobro.title"))
    private val creditBox = VBox(12.0)
    /**
     * Declared lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var paymentSection: VBox
    private lateinit var contadoButton: Button
    private lateinit var creditoButton: Button
    private val payTotalsBox = VBox(4.0)                               // totals of the amount
    /**
     * Four preferred columns of 190 px tiles, shown when listView is false.
     */
    private val gridPane = TilePane().apply { hgap = 12.0; vgap = 12.0; prefColumns = 4; prefTileWidth = 190.0 }
    private val listPane = VBox().apply { styleClass += "bordered" }
    private val productScroll = ScrollPane().apply { isFitToWidth = true }
    /**
     * Starts from ConfigStore.posListView and decides whether search results use the list or the
     * grid.
     */
    private var listView = ConfigStore.posListView
    private val scanField = TextField().apply { promptText = I.get("pos.scan.placeholder") }
    private val searchField = TextField().apply { promptText = I.get("pos.search.placeholder") }
    /**
     * Null means no group filter. Otherwise it is passed to LocalSearch and used to filter network
     * results by groupId.
     */
    private var groupFilter: Int? = null

    // ---- tabs ----
    private val tabArticulos = Button(I.get("pos.tab.articulos")).apply { styleClass.setAll("tab-button") }
    private val tabCobro = Button(I.get("pos.tab.cobro")).apply { styleClass.setAll("tab-button") }
    /**
     * Holds exactly one of the two tab views at a time, because selectTab uses setAll; tabIdx
     * depends on this.
     */
    private val leftContent = StackPane()
    /**
     * Assigned in view(), before selectTab or the F2 shortcut can read it.
     */
    private lateinit var articulosView: Node
    private lateinit var cobroView: Node

    // ---- action buttons ----
    private val cobrarButton = Ui.contained(I.get("pos.cobrar"))
    private val confirmarButton = Ui.contained(I.get("pos.cobro.confirmar"))

    // ---- cobro panel header ----
    private val clienteName = Label().apply { styleClass += listOf("bold", "body2") }
    /**
     * Holds "docType docNumber", or an empty string when no customer is set.
     */
    private val clienteDoc = Ui.muted("", "body2")

    // ---- offline converter (Cobro tab) ----
    private val payAmountField = Ui.amountField()
    private val conversionLabel = Ui.muted("", "body2")
    /**
     * Empty until filled elsewhere; a lookup here finds nothing before that.
     */
    private var currencyButtons: Map<String, Button> = emptyMap()
    private lateinit var cardButton: Button

    /**
     * Builds both tab views before wiring the tabs and calling selectTab, because both read the
     * lateinit views. The early no-shift return skips shortcuts and customer loading.
     */
    fun view(): Parent {
        val shift = Caches.shift() ?: return noShiftPanel()

        articulosView = buildArticulos()
        cobroView = buildCobro()
        tabArticulos.setOnAction { selectTab(0) }
        tabCobro.setOnAction { selectTab(1) }

        // top bar of the left side: READER + register
        val scanBar = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            children += scanField.apply {
                maxWidth = 420.0
                HBox.setHgrow(this, Priority.ALWAYS)
                // Enter in the scan field cancels any pending search and poll jobs, then searches
                // the field's current text.
                setOnAction { searchJob?.cancel(); pollJob?.cancel(); runSearch(text) }
            }
            // Shows the cashier name taken from the open shift.
            children += Ui.muted(I.get("pos.caja.label", shift.cashierName), "body2")
        }

        val left = VBox(16.0, scanBar, HBox(4.0, tabArticulos, tabCobro), leftContent).apply {
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        // Equal min and max widths keep the ticket panel at exactly 380 px while the left column
        // takes the remaining space.
        val right = buildCartPanel().apply { minWidth = 380.0; maxWidth = 380.0 }

        // Opens on the artículos tab, then fills the cart, customer header and customer list.
        selectTab(0)
        refreshCart()
        refreshClient()
        loadCustomers()

        val root = HBox(24.0, left, right)
        installShortcuts(root)
        return root
    }

    // ========================================================================
    // NO-SHIFT PANEL
    // ========================================================================

    private fun noShiftPanel(): Parent {
        // Whether the session holds "caja" decides both the message and whether the open-shift
        // button is added.
        val canOpen = SessionStore.has("caja")
        val panel = VBox(12.0).apply {
            maxWidth = 480.0
            children += Ui.kicker(I.get("pos.eyebrow"))
            children += Ui.h3(I.get("pos.noshift.title"))
            children += Ui.muted(I.get(if (canOpen) "pos.noshift.canopen" else "pos.noshift.cannotopen"),
                "body2").apply { isWrapText = true }
            if (canOpen) {
                // Hands off to the shell, which opens the shift.
                children += Ui.contained(I.get("pos.noshift.go")).apply { setOnAction { shell.openShift() } }
            }
        }
        return StackPane(panel)
    }

    // ========================================================================
    // KEYBOARD SHORTCUTS — event filter on the scene, so they arrive even when
    // the focus is in a text field.
    // ========================================================================

    private var keyFilter: ((KeyEvent) -> Unit)? = null

    private fun installShortcuts(root: Parent) {
        // The scene may not exist yet when view() returns, so the filter is attached when the root
        // joins a scene, and taken off the scene it leaves. The call below covers a root that is
        // already in one.
        root.sceneProperty().addListener { _, oldScene, newScene ->
            keyFilter?.let { oldScene?.removeEventFilter(KeyEvent.KEY_PRESSED, it) }
            // Attaches the filter to the new scene and puts focus on the scan field, so a reader
            // can type at once.
            if (newScene != null) run {
                attachFilter(newScene)
                scanField.requestFocus()
            }
        }
        root.scene?.let { attachFilter(it); scanField.requestFocus() }
    }

    /**
     * Only the five listed keys are consumed. Any other key passes on to the focused control, so
     * typing in text fields still works.
     */
    private fun attachFilter(scene: Scene) {
        val f: (KeyEvent) -> Unit = { ev ->
            var handled = true
            when {
                ev.code == KeyCode.F1 -> resetSale()
                // Toggles tabs: on artículos (index 0) it goes to cobro (1), and from cobro it
                // goes back to 0.
                ev.code == KeyCode.F2 -> selectTab(if (tabIdx() == 0) 1 else 0)
                ev.code == KeyCode.F3 -> payMethod = "qr"
                ev.code == KeyCode.F4 -> cartClose("ticket")
                // Escape drops cart and payments but keeps customer, condition and credit request;
                // F1 clears those too.
                ev.code == KeyCode.ESCAPE -> cancelSale()
                else -> handled = false
            }
            if (handled) ev.consume()
        }
        scene.addEventFilter(KeyEvent.KEY_PRESSED, f)
        // Stored so the scene listener can remove this exact lambda from a scene the root leaves.
        keyFilter = f
    }

    /** Cancels the sale: clears cart and payments and goes back to the artículos tab. */
    private fun cancelSale() {
        // The customer, condition and credit request stay set.
        cart.clear(); payments.clear()
        refreshCart(); refreshPayments(); selectTab(0)
    }

    /** Clears all the state of the operation (cart + payments + credit/condition/
     *  customer) and goes back to the artículos tab. */
    private fun resetSale() {
        cart.clear(); payments.clear()
        creditRequest = null; condition = "cash"; customer = null
        refreshCart(); refreshPayments(); refreshClient(); selectTab(0)
    }

    /**
     * Index 0 shows artículos, and any other value shows cobro. Clearing the active style from
     * both buttons first leaves exactly one marked. Cobro refreshes its header and payments before
     * it is shown.
     */
    private fun selectTab(index: Int) {
        tabArticulos.styleClass.removeAll("tab-button-active")
        tabCobro.styleClass.removeAll("tab-button-active")
        when (index) {
            0 -> {
                tabArticulos.styleClass.add("tab-button-active")
                leftContent.children.setAll(articulosView)
            }
            else -> {
                tabCobro.styleClass.add("tab-button-active")
                refreshCobroHeader(); refreshPayments()
                leftContent.children.setAll(cobroView)
            }
        }
    }

    /** Shows the number of recorded payments in the title of the cobro tab. */
    private fun refreshTabLabels() {
        // With two recorded payments, the title becomes the base label followed by " (2)"; with
        // none, it is just the base label.
        tabCobro.text = I.get("pos.tab.cobro") + if (payments.isNotEmpty()) " (${payments.size})" else ""
    }

    /**
     * Any content other than articulosView counts as the cobro tab.
     */
    private fun tabIdx(): Int = if (leftContent.children.contains(articulosView)) 0 else 1

    // ========================================================================
    // TICKET PANEL (RIGHT, persistent)
    // ========================================================================

    private fun buildCartPanel(): VBox {
        val client = HBox(8.0,
            Ui.material("person", 24, Muted),
            VBox(0.0, clienteName, clienteDoc).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            Ui.muted(I.get("pos.cliente.change"), "body2").apply {
                styleClass.add("clickable")
                // Clicking the change text opens the customer picker.
                setOnMouseClicked { openCustomerPicker() }
            }).apply { alignment = Pos.CENTER_LEFT }

        val cartCard = Ui.outlinedCard {
            children += HBox(8.0, Ui.kicker(I.get("pos.cart.title")),
                Ui.pill(I.get("pos.cart.items"))).apply { alignment = Pos.CENTER_LEFT }
            children += HBox(14.0, label(text = I.get("pos.cart.name")) { styleClass.add("muted") },
                label { styleClass.add("muted") }.apply { HBox.setHgrow(this, Priority.ALWAYS) },
                label(text = I.get("pos.cart.price")) { styleClass.add("muted") },
                label(text = I.get("pos.cart.qty")) { styleClass.add("muted") },
                label(text = I.get("pos.cart.subtotal")) { styleClass.add("muted") })
            cartBox.styleClass.setAll("table-body")
            val cartScroll = ScrollPane(cartBox).apply {
                isFitToWidth = true; VBox.setVgrow(this, Priority.ALWAYS)
                // Preferred height of 320 px, which can still grow vertically inside the card.
                prefHeight = 320.0
            }
            children += cartScroll
        }.apply { minWidth = 0.0 }

        val total = VBox(12.0,
            totalsBox,
            Ui.totalBar(I.get("pos.cart.total"), totalPyg().overflow(), null),
            cobrarButton.apply { maxWidth = Double.MAX_VALUE; setOnAction { cartCharge() } },
            Ui.hairline(),
            HBox(14.0,
                Ui.muted(I.get("pos.cart.shortcuts"), "body2"),
                Ui.muted(I.get("pos.cart.f1"), "body2"),
                Ui.muted(I.get("pos.cart.f2"), "body2"),
                Ui.muted(I.get("pos.cart.f3"), "body2"),
                Ui.muted(I.get("pos.cart.f4"), "body2")).apply { alignment = Pos.CENTER }).apply {
            styleClass.add("order-panel"); padding = Insets(20.0)
        }

        return VBox(16.0, client, cartCard, total).apply {
            HBox.setHgrow(this, Priority.ALWAYS)
        }
    }

    private fun refreshClient() {
        clienteName.text = customer?.name ?: I.get("pos.cliente.none")
        // A customer with docType "X" and docNumber "1" gives "X 1".
        clienteDoc.text = customer?.let { "${it.docType} ${it.docNumber}" } ?: ""
        refreshCobroHeader()
    }

    /** Article search: first the local cache, then the network (best-effort). */
    private fun runSearch(q: String) {
        // A blank query starts no search and puts back the full list or grid, depending on
        // listView.
        if (q.isBlank()) {
            productScroll.content = if (listView) listPane else gridPane
            return
        }
        searchJob = app.api.scope.launch {
            // Debounce: if the scan field cancels this job during the delay, no results are drawn.
            delay(350)
            // 1) cache with rank (name/code/barcode, prefix > substring)
            val local = LocalSearch.products(q, groupFilter)
            productScroll.content = if (listView) buildList(local) else buildGrid(local)
            // 2) network best-effort → refines in the background
            withContext(Dispatchers.IO) { runCatching { app.api.searchProducts(q) } }.onSuccess { resp ->
                post {
                    // Uses the same mapping as the cached products: ivaRate "0.1000" becomes
                    // "10%", and any other value becomes "5%".
                    val dtos = resp.results?.map { dto -> PosProduct(dto, Money.parseScaled(dto.price.amount),
                        if (dto.ivaRate == "0.1000") "10%" else "5%") }
                    // Null results, or an empty list after the group filter, fall back to local.
                    // For example, three network hits outside the chosen group leave the cached
                    // ranking on screen.
                    val show = dtos?.filter { groupFilter == null || it.dto.groupId == groupFilter }
                        ?.takeIf { it.isNotEmpty() } ?: local
                    productScroll.content = if (listView) buildList(show) else buildGrid(show)
                }
            }
        }
    }

    /** Loads customers from the cache at once and refines with the network (best-effort). */
    private fun loadCustomers() {
        // Fills the list from the cache at once, so the picker has data before the network
        // answers.
        customers = Caches.customers().map { CustomerVM(it.id, it.name, it.docType, it.docNumber) }
        app.api.scope.launch {
            // On success the network list replaces the cached one; on failure the cached list
            // stays.
            withContext(Dispatchers.IO) { runCatching { app.api.customers() } }.onSuccess { list ->
                post { customers = list.map { CustomerVM(it.id, it.name, it.docType, it.docNumber) } }
            }
        }
    }
}

/** A payment currency with its CURRENT rate (sync.rates). The converter uses this OFFLINE. */
private class PayCurrency(@JvmField val code: String, @JvmField val flag: String, @JvmField val symbol: String, @JvmField val rate: Long)

/**
 * The price is kept as a scaled Long parsed from the DTO amount, next to the VAT label chosen from
 * ivaRate.
 */
private class PosProduct(val dto: ProductDto, val priceScaled: Long, val ivaLabel: String)

/**
 * Holds the amount both in PYG and as a scaled foreign amount, along with an optional reference.
 */
private class Payment(
    @JvmField val method: String, @JvmField val currency: String, @JvmField val amountPyg: Long,
    @JvmField val amountForeignScaled: Long, @JvmField val reference: String?,
) {
    val isQr get() = method == "qr"
    val isTransfer get() = method == "transfer"
}

/**
 * Only qty is mutable; product, seat and unit price are fixed for the line.
 */
private class CartLine(
    @JvmField val productId: Int,           // catalog product
    @JvmField val seatId: Int,              // current seat
    @JvmField val unit: Long,               // unit price
    @JvmField var qty: Int,                 // quantity
) {
    /**
     * Always equal to productId.
     */
    val orderId: Int get() = productId      // === productId (one seat per product)
}
