/*
 * Runs the point-of-sale screen: a left area that switches between a filtered product catalog and
 * a payment (cobro) tab, and a fixed-width cart panel on the right. Products, groups, currencies
 * and customers are read from Caches when the screen is built. Every action edits the mutable cart
 * and payment lists and then redraws the affected regions through refreshCart, refreshPayments and
 * refreshPayTotals. Amounts are kept as Long minor units, and each payment stores its guaraní
 * equivalent from the moment it is entered. Confirming builds a SaleRequest and a LocalSale that
 * share one UUID, hands both to Checkout.prepare and shows the resulting invoice. view() must run
 * before any handler or refresh, because it assigns the lateinit views and buttons those methods
 * read.
 */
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
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.CreditRequestCreate
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.ImageCache
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.LocalSale
import com.selrenor.pos.model.LocalSaleLine
import com.selrenor.pos.model.LocalSalePayment
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.model.Units
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.sales.Checkout
import com.selrenor.pos.ui.components.CreditAuthDialog
import com.selrenor.pos.ui.components.Flags
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.PinDialog
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import javafx.geometry.Insets
import javafx.scene.control.Tooltip
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.ImageView
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds one sale in progress at a time: cart lines, payments, customer, cash/credit condition and
 * any pending credit request all live in fields of this instance and are cleared by resetSale.
 */
class PosScreen(private val app: App, private val shell: AppShell) {
    // Search and group filter are applied locally to the loaded catalog.
    private val products: List<PosProduct> = Caches.products().map {
        // Catalog entries are built once per screen instance. ivaLabel is "10%" only when ivaRate
        // is exactly the string "0.1000"; every other string maps to "5%", and refreshCart and
        // localSaleOf branch on this label.
        PosProduct(
            dto = it,
            priceMinor = Money.parseScaled(it.price.amount),
            ivaLabel = if (it.ivaRate == "0.1000") "10%" else "5%",
        )
    }
    /**
     * Read once from the cache; buildArticulos turns each group into a filter button, and
     * renderProducts matches on dto.groupId.
     */
    private val groups: List<ProductGroupDto> = Caches.groups()
    /**
     * Empty until view() calls loadCustomers. It is replaced as a whole list, never edited in
     * place, by enableLocalCredit and by customer creation in the picker dialog.
     */
    private var customers: List<CustomerVM> = emptyList()

    /**
     * Payment currencies with their cached exchange rate. The base currency has rate 1 (scale 4);
     * a currency without a rate stays at 0.
     */
    private val currencies: List<PayCurrency> = run {
        // Rates are looked up by currency code. A non-base currency missing from this map gets
        // rateMinor 0, which activeRateMinor and the conversion label then use as is.
        val rates = Caches.rates()
        Caches.currencies().map { c ->
            PayCurrency(
                code = c.code,
                flag = c.flag,
                symbol = c.symbol,
                rateMinor = if (c.isBase) SaleMath.RATE_SCALE else rates[c.code]?.let { Money.parseScaled(it, Money.RATE_DECIMALS) } ?: 0L,
            )
        }
    }

    /**
     * At most one line per variant id, because addToCart merges repeated adds. qty counts whole
     * units for plain products, hundredths for measured units and centimetres for products entered
     * on the cm keypad.
     */
    private val cart = mutableListOf<CartLine>()
    /**
     * Each entry keeps the amount in its own currency and the guaraní amount fixed when it was
     * added. setCondition clears the list when switching to credit, and removePayment matches
     * entries by identity.
     */
    private val payments = mutableListOf<Payment>()
    /**
     * null stands for the default final consumer: refreshClient and refreshCobroHeader show the
     * consumidor label, and SaleRequest is sent without a customerId.
     */
    private var customer: CustomerVM? = null
    /**
     * Either "cash" or "card". In card mode payCurrency is kept but ignored: activeRateMinor uses
     * the base rate and addPayment records the payment as PYG.
     */
    private var payMethod = "cash"
    /**
     * buildCobro calls restylePayButtons, which looks this code up with first{}, so the cached
     * currency list has to contain PYG or building the screen throws.
     */
    private var payCurrency = "PYG" // currency of the payment being entered
    // Sale condition: "cash" or "credit".
    private var condition = "cash"

    /**
     * Request id paired with its last known status, "pending" or "declined"; null when no request
     * is open. refreshCreditBox shows a pending tag or a declined note from the second value.
     */
    private var creditRequest: Pair<Int, String>? = null
    /**
     * At most one polling coroutine runs: startPolling cancels the previous job, and
     * clearCreditRequest or detaching the screen from its scene stops it.
     */
    private var pollJob: Job? = null
    /**
     * Holds the delayed re-render started by onSearchChanged, so a newer keystroke can cancel the
     * older one.
     */
    private var searchJob: Job? = null
    // live regions (re-rendered in place)
    private val cartBox = VBox()
    /**
     * Rebuilt by refreshCart with item count, both IVA shares and the total.
     */
    private val totalsBox = VBox(4.0)
    /**
     * Rebuilt by refreshPayments. The key filter also checks its focus to decide whether Enter
     * confirms and typed characters start an amount.
     */
    private val paymentsBox = VBox(4.0)
    /**
     * Text is set by refreshCobroHeader from the customer name and cart total.
     */
    private val cobroHeader = Label().apply {
        styleClass += "muted"; styleClass += "body2"
    } // Cobro tab
    private val cobroTitle = Ui.kicker(I.get("pos.cobro.title"))
    /**
     * Filled by refreshCreditBox only while condition is "credit"; it is emptied otherwise.
     */
    private val creditBox = VBox(12.0)
    /**
     * Assigned in buildCobro. refreshCobroMode toggles its visibility, so calling setCondition
     * before view() would fail on this uninitialised property.
     */
    private lateinit var paymentSection: VBox // payment section
    private lateinit var contadoButton: Button
    private lateinit var creditoButton: Button
    /**
     * Rebuilt by refreshPayTotals, which also decides whether confirmarButton is enabled.
     */
    private val payTotalsBox = VBox(4.0)
    // [searchField]/[groupFilter] drive a local filter; [listView]/[productScroll] swap the
    // product panel between a TilePane (grid) and a VBox (list).
    private val gridPane = TilePane().apply {
        hgap = 12.0; vgap = 12.0; prefColumns = 4; prefTileWidth = 190.0
    }
    private val listPane = VBox().apply {
        styleClass += "bordered"
    } // table view
    /**
     * Its content is swapped between gridPane and listPane by buildArticulos and setView.
     */
    private val productScroll = ScrollPane().apply {
        isFitToWidth = true
    }
    /**
     * Read from ConfigStore at construction and written back by setView, so the chosen view
     * survives a restart.
     */
    private var listView = ConfigStore.posListView // persisted gallery/table view
    /**
     * Receives focus whenever the screen is attached to a scene and after a customer is picked, so
     * a scanner can type into it directly.
     */
    private val scanField = TextField().apply {
        promptText = I.get("pos.scan.placeholder")
    }
    private val searchField = TextField().apply {
        promptText = I.get("pos.search.placeholder")
    }
    /**
     * null shows every group; otherwise only products whose dto.groupId equals this id.
     */
    private var groupFilter: Int? = null // selected group
    private val tabArticulos = Button(I.get("pos.tab.articulos")).apply {
        styleClass.setAll("tab-button")
    }
    private val tabCobro = Button(I.get("pos.tab.cobro")).apply {
        styleClass.setAll("tab-button")
    }
    /**
     * Holds exactly one child, articulosView or cobroView, swapped by selectTab.
     */
    private val leftContent = StackPane()
    private lateinit var articulosView: Node
    private lateinit var cobroView: Node
    /**
     * Disabled by refreshCart while the cart is empty; clicking it only opens the cobro tab.
     */
    private val cobrarButton = Ui.contained(I.get("pos.cobrar"))
    /**
     * Enabled state is computed in refreshPayTotals; confirmSale disables it at once and
     * refreshPayTotals recomputes it afterwards.
     */
    private val confirmarButton = Ui.contained(I.get("pos.cobro.confirmar"))
    private val clienteName = Label().apply {
        styleClass += listOf("bold", "body2")
    }
    private val clienteDoc = Ui.muted("", "body2")
    /**
     * Its text is passed through Ui.wireAmount and Money.parseScaled by addPayment and
     * refreshConversion; text that cannot be parsed counts as zero.
     */
    private val payAmountField = Ui.amountField()
    private val conversionLabel = Ui.muted("", "body2")
    /**
     * Keyed by currency code, empty until buildCobro fills it; restylePayButtons skips codes that
     * have no button.
     */
    private var currencyButtons: Map<String, Button> = emptyMap()
    private lateinit var cardButton: Button
    // Sign before the amount field; restylePayButtons keeps it on the selected method and currency.
    private val amountPrefix = Label("Gs.")
    /** Key filter installed on the scene this screen is mounted in; it is
     *  removed from the previous scene whenever the screen changes scene. */
    private var keyFilter: ((KeyEvent) -> Unit)? = null

    /**
     * Builds the whole screen or, without an open shift, only the locked panel; in that case none
     * of the lateinit views or buttons are assigned. The order below matters, because the refresh
     * calls read the views and buttons built first.
     */
    fun view(): Parent {
        // The shift is read once; its cashierName goes into the scan bar and is not refreshed
        // later.
        val shift = Caches.shift() ?: return noShiftPanel()
        articulosView = buildArticulos()
        cobroView = buildCobro()

        // Tab switcher
        tabArticulos.setOnAction { selectTab(0) }
        tabCobro.setOnAction { selectTab(1) }

        // Scan field, cashier label, a growing spacer and a reprint button, from left to right.
        val scanBar = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            scanField.maxWidth = 420.0; HBox.setHgrow(scanField, Priority.ALWAYS)
            // handleScan clears the field before matching, so the next scan starts empty even if
            // handling the current one is slow or fails.
            scanField.setOnAction { handleScan() }
            children += scanField
            children += Ui.muted(I.get("pos.caja.label", shift.cashierName), "body2")
            children += Region().also { HBox.setHgrow(it, Priority.ALWAYS) }
            children += Ui.textButton(I.get("pos.reimprimir.button")).apply {
                graphic = Icons.label(Icons.PRINT, 16.0)
                setOnAction { ReprintDialog.show(app) }
            }
        }

        // Both tab buttons; their handlers call selectTab with 0 or 1.
        val tabBar = HBox(4.0, tabArticulos, tabCobro)

        // leftContent is the StackPane that selectTab fills with the articulos or cobro view.
        val left = VBox(16.0, scanBar, tabBar, leftContent).apply { HBox.setHgrow(this, Priority.ALWAYS) }
        // Fixed at 380 px by giving min and max width the same value, so the cart panel does not
        // resize with the window.
        val right = buildCartPanel().apply { minWidth = 380.0; maxWidth = 380.0 }
        // Requires articulosView, assigned above; without it the lateinit read would throw.
        selectTab(0)
        // refreshCart also cascades into refreshCobroHeader, refreshCreditBox and
        // refreshPayTotals, so the cobro widgets built by buildCobro must already exist.
        refreshCart()
        refreshClient()
        // Runs after the first render. The customer list is only read later, by the picker dialog
        // and enableLocalCredit.
        loadCustomers()

        // The HBox is usually not in a scene yet, so installShortcuts waits for sceneProperty to
        // change before attaching the key filter.
        return HBox(24.0, left, right).also { installShortcuts(it) }
    }

    /** Locked without a shift: offers to open one only if the `caja` permission grants it; otherwise, a hint. */
    private fun noShiftPanel(): Parent {
        // Only the "caja" permission decides which message and whether the open-shift button
        // appear.
        val canOpen = SessionStore.has("caja")
        val box = VBox(12.0).apply {
            maxWidth = 480.0
            children += Ui.kicker(I.get("pos.eyebrow"))
            children += Ui.h3(I.get("pos.noshift.title"))
            children += Ui.muted(
                if (canOpen) I.get("pos.noshift.canopen") else I.get("pos.noshift.cannotopen"), "body2",
            ).apply { isWrapText = true }
            // Navigates to the shell's shift-opening screen; this screen does not rebuild itself
            // afterwards.
            if (canOpen) children += Ui.contained(I.get("pos.noshift.go")).apply { setOnAction { shell.navigateById("caja-apertura") } }
        }
        return StackPane(box)
    }

    // ----- scanner/keyboard shortcuts (captured on any tab) -----
    /** F1 cash, F2 card, F3 rates, F4 charge, F9 void, Esc cancel/back. */
    private fun installShortcuts(root: Parent) {
        // The Scene does not exist yet when view() returns, so the filter and initial focus wait
        // until the root is attached; a later change of scene moves the filter to the new one.
        root.sceneProperty().addListener { _, old, sc -> installShortcuts(old, sc) }
        // Covers a root that already has a scene at this point, since the listener above only
        // fires on later changes.
        root.scene?.let { attachFilter(it); scanField.requestFocus() }
    }

    private fun attachFilter(sc: Scene) {
        // Every branch of the `when` yields true or false, and the whole expression is also false
        // when a dialog or the shell's drawer backdrop is showing. The result is discarded,
        // though, and the event is never consumed, so a handled key still reaches the focused
        // control.
        val f: (KeyEvent) -> Unit = filter@{
            // Several branches below skip while the scan field has focus, so a scanner's Enter or
            // characters are not taken as shortcuts.
            val inScan = scanField.isFocused
            val plainKey = !it.isControlDown && !it.isAltDown && !it.isMetaDown
            // Cash payment context: cash method with focus on either the payments list or the
            // amount field; Escape and Backspace use it to return to articulos.
            val inPay = payMethod == "cash" && (paymentsBox.isFocused || payAmountField.isFocused)
            // lookup finds the dialog-panel node of an open modal; with one open, or the shell
            // overlay visible, no shortcut runs.
            val noSurface = dialogActive() == null && !shell.overlay.isVisible
            noSurface && when {
                // Switches to cash without touching payCurrency, so the last chosen currency stays
                // selected.
                it.code == KeyCode.F1 -> {
                    payMethod = "cash"; restylePayButtons(); refreshConversion(); selectTab(1); true
                }

                // selectCard also refreshes the prefix and the conversion label before the cobro
                // tab is shown.
                it.code == KeyCode.F2 -> {
                    selectCard(); selectTab(1); true
                }

                it.code == KeyCode.F3 -> {
                    openExchangeRates(); true
                }

                // With an empty cart F9 does nothing; otherwise the cancel still goes through the
                // PIN dialog.
                it.code == KeyCode.F9 -> {
                    if (cart.isNotEmpty()) onCartPanelCancelClicked(); true
                }

                // Needs at least one recorded payment and focus outside the scan field, and calls
                // onConfirmClicked directly rather than through confirmarButton.
                it.code == KeyCode.F4 && payments.isNotEmpty() && !inScan -> {
                    selectTab(1); onConfirmClicked(); true
                }

                // Backspace inside the amount field edits the amount; only Escape leaves from there.
                (it.code == KeyCode.ESCAPE || it.code == KeyCode.BACK_SPACE && !payAmountField.isFocused) && inPay -> {
                    // Goes back to articulos without clearing payments or the amount field.
                    selectTab(0); true
                }

                // Escape while items are in the cart asks for the PIN to cancel the sale, unless
                // the scan field has focus.
                it.code == KeyCode.ESCAPE && cart.isNotEmpty() && !inScan -> {
                    onCartPanelCancelClicked(); true
                }

                // Enter on the focused payments list confirms in cash mode, the same as F4 and the
                // confirm button.
                it.code == KeyCode.ENTER && payMethod == "cash" && paymentsBox.isFocused && !inScan -> {
                    onConfirmClicked(); true
                }

                // A printable character typed while the payments list has focus replaces the
                // amount field's text with that character and moves the caret after it; focus
                // itself is not moved.
                plainKey && it.text.isNotEmpty() && !it.text.isBlank() && payMethod == "cash"
                        && paymentsBox.isFocused && !inScan -> {
                    payAmountField.text = it.text; payAmountField.positionCaret(it.text.length); true
                }

                else -> false
            }
        }
        // This is an event filter on the Scene, not a handler on a node, so shortcuts fire on any
        // tab and before the focused control sees the key. installShortcuts removes the filter kept
        // in keyFilter from the old scene when the screen changes scene.
        sc.addEventFilter(KeyEvent.KEY_PRESSED, f)
        // Kept so installShortcuts can remove exactly this lambda from the old scene.
        keyFilter = f
    }

    // ----- navigation + tabs + layout -----
    private fun cancelSale() {
        // Empties cart and payments but keeps the customer, the condition and any credit request;
        // resetSale is the full reset.
        cart.clear(); payments.clear(); refreshCart(); refreshPayments(); selectTab(0)
    }

    /**
     * 0 shows articulos; any other value shows cobro, after its header and payment list are
     * refreshed so they reflect the current cart.
     */
    private fun selectTab(i: Int) {
        tabArticulos.styleClass.removeAll("tab-button-active")
        tabCobro.styleClass.removeAll("tab-button-active")
        if (i == 0) {
            tabArticulos.styleClass += "tab-button-active"; leftContent.children.setAll(articulosView)
        } else {
            tabCobro.styleClass += "tab-button-active"; refreshCobroHeader(); refreshPayments(); leftContent.children.setAll(cobroView)
        }
    }

    private fun refreshTabLabels() {
        // Appends the payment count in parentheses, for example two payments give " (2)"; with
        // none the plain label is used.
        tabCobro.text = I.get("pos.tab.cobro") + if (payments.isNotEmpty()) " (${payments.size})" else ""
    }

    /**
     * "Artículos" tab: a top bar (search field, group filter buttons and grid/list view toggle)
     * above the scrollable product area (grid of product cards or list of product rows).
     */
    private fun buildArticulos(): Node {
        // FlowPane wraps the search field and group buttons onto several rows when the width is
        // short.
        val filterBar = FlowPane(8.0, 8.0).apply {
            searchField.minWidth = 240.0
            // Every text change re-runs the filter over the full loaded catalog, debounced.
            searchField.textProperty().addListener { _, _, _ -> onSearchChanged() }
            children += searchField
            // The first entry has a null id and stands for all groups. Each handler receives the
            // whole list so the selected button can be restyled against the others.
            val groupButtons = listOf<Pair<Int?, Button>>(
                null to Button(I.get("pos.filtro.todos")),
            ) + groups.map { it.id to Button(it.name) }
            groupButtons.forEach { (id, b) ->
                b.setOnAction { onGroupClicked(id, groupButtons) }
                children += b
            }
            // Marks the initially selected button from the current groupFilter, null at first.
            restyleGroupButtons(groupButtons)
        }
        // view toggle (grid/list)
        val gridToggle = Button(Icons.GRID_VIEW).apply { tooltipText(I.get("pos.view.grid")) }
        val listToggle = Button(Icons.VIEW_LIST).apply { tooltipText(I.get("pos.view.list")) }
        gridToggle.setOnAction { setView(gridToggle, listToggle, false) }
        listToggle.setOnAction { setView(gridToggle, listToggle, true) }
        restyleToggle(gridToggle, listToggle)

        // The pane comes from the persisted listView, so the screen opens in the last used view.
        productScroll.contentProperty().value = if (listView) listPane else gridPane
        val topBar = HBox(12.0).apply {
            alignment = Pos.TOP_LEFT
            HBox.setHgrow(filterBar, Priority.ALWAYS)
            children += filterBar
            children += HBox(0.0, gridToggle, listToggle)
        }

        // Fills only the active pane; the other one is refilled when setView switches to it.
        renderProducts()
        VBox.setVgrow(productScroll, Priority.ALWAYS)
        return VBox(16.0, topBar, productScroll)
    }

    /** Re-render the product area from [products] applying the group + search filters, in the
     *  active view (grid tiles or list rows). */
    internal fun renderProducts() {
        // Trimmed and lowercased once so every keystroke compares against the lowercased name
        // and SKU; a blank field shows every product in the selected group.
        val q = searchField.text.trim().lowercase()
        // Group and search filters must both pass. Name and SKU are lowercased before comparing,
        // the barcode is not, so "abc" matches SKU "ABC-1" while a barcode is matched by plain
        // substring.
        val filtered = products.filter { p ->
            (groupFilter == null || p.dto.groupId == groupFilter) &&
                (q.isEmpty() || p.name.lowercase().contains(q) || p.dto.sku.lowercase().contains(q) ||
                    (p.dto.barcode ?: "").contains(q))
        }
        // setAll replaces every child, so every render builds fresh nodes and starts new image
        // loads for the visible products.
        if (listView) {
            listPane.children.setAll(filtered.map { productRow(it) })
        } else {
            gridPane.children.setAll(filtered.map { productCard(it) })
        }
    }

    /**
     * A product card: an `.image-placeholder` block above a panel with the name, "SKU · barcode",
     * the price and the product tags. The whole card is one `.product-card` button that runs the
     * product action on click.
     */
    private fun productCard(p: PosProduct): Node {
        // Fixed 96 px slot that loadProductImage later fills with a 188 by 96 preserved-ratio
        // image.
        val image = StackPane().apply {
            styleClass += "image-placeholder"
            minHeight = 96.0; maxHeight = 96.0
        }
        // Load the product image asynchronously; a card without an image path keeps the placeholder.
        p.dto.imagePath?.let { path -> app.scope.launch { loadProductImage(path, image) } }

        val info = VBox(2.0).apply {
            padding = Insets(8.0, 10.0, 8.0, 10.0)
            children += Label(p.name).apply {
                styleClass += listOf("bold", "body2"); isWrapText = true; minHeight = 34.0
                alignment = Pos.TOP_LEFT
            }
            // An em dash stands in when the product has no barcode.
            children += Ui.muted("${p.dto.sku} \u00b7 ${p.dto.barcode ?: "\u2014"}", "caption")
            children += priceLabel(p)
            children += HBox(4.0).apply { children += productTags(p) }
        }
        // The card button stretches to the tile size; clicking goes through onProductClicked to
        // pickProduct.
        return Button().apply {
            styleClass.setAll("product-card")
            graphic = VBox(image, info).apply { prefWidth = 188.0 }
            alignment = Pos.TOP_LEFT; maxWidth = Double.MAX_VALUE; maxHeight = Double.MAX_VALUE
            setOnAction { onProductClicked(p) }
        }
    }

    /**
     * List-mode counterpart of productCard: a 52 by 40 thumbnail, name and SKU, the tags and a
     * right-aligned price.
     */
    private fun productRow(p: PosProduct): Node {
        val imageBox = StackPane().apply {
            styleClass.add("image-placeholder")
            minWidth = 52.0; minHeight = 40.0; maxWidth = 52.0; maxHeight = 40.0
        }
        p.dto.imagePath?.let { rel ->
            app.scope.launch {
                // No image from the cache means the placeholder stays.
                val img = ImageCache.load(app.api, rel) ?: return@launch
                imageBox.children.setAll(ImageView(img).apply {
                    fitWidth = 52.0; fitHeight = 40.0; isPreserveRatio = false
                    // Grayscale thumbnail with a little more contrast.
                    effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)
                })
            }
        }
        val text = VBox(2.0).apply {
            children += Label(p.name).apply { styleClass.addAll("bold", "body2") }
            children += Ui.muted(p.dto.sku, "caption")
        }
        // Right-aligned with a minimum of 110 px so prices line up in a column.
        val price = priceLabel(p).apply { minWidth = 110.0; maxWidth = Double.MAX_VALUE; alignment = Pos.CENTER_RIGHT }
        val row = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            children += imageBox; children += text; HBox.setHgrow(text, Priority.ALWAYS)
            // All tags together and centred.
            children += HBox(4.0).apply { alignment = Pos.CENTER; children += productTags(p) }
            children += price
        }
        return Button().apply {
            styleClass.setAll("product-row"); graphic = row; maxWidth = Double.MAX_VALUE
            // The row follows the button's width, minus 26 px.
            row.prefWidthProperty().bind(widthProperty().subtract(26.0))
            // Same action as the card, calling pickProduct directly.
            setOnAction { pickProduct(p) }
        }
    }

    /**
     * Prices the product through Money.gs, and for measured units adds " /" plus the short unit
     * name.
     */
    private fun priceLabel(p: PosProduct): Label = Label(
        Money.gs(p.priceMinor) +
            if (Units.measured(p.unit)) " /" + Units.short(p.unit) else ""
    ).apply { styleClass.addAll("xbold", "body2") }

    /**
     * A unit tag is always added. A sizes tag appears only with more than one non-default variant;
     * it counts distinct non-null sizes, e.g. non-default variants sized S, M and M give 2, and
     * falls back to the total variant count when none has a size.
     */
    private fun productTags(p: PosProduct): List<Node> = buildList {
        add(Ui.tag(Units.tag(p.unit), "neutral"))
        if (p.dto.variants.count { !it.isDefault } > 1) {
            val n = p.dto.variants.mapNotNull { it.size }.distinct().size
            add(Ui.tag(I.get("pos.talles", if (n > 0) n else p.dto.variants.size), "accent"))
        }
    }

    // --- adding products -------------------------------------------------

    private fun pickProduct(p: PosProduct) {
        // Default variants are left out; with two or more real variants the cashier has to pick
        // one.
        val variants = p.dto.variants.filter { !it.isDefault }
        if (variants.size > 1) {
            showVariantPicker(p, variants) // several sizes: one must be chosen
            return
        }
        // The one non-default variant is used if there is one, else the first (default) variant; a
        // product with no variants does nothing.
        val variant = variants.singleOrNull() ?: p.dto.variants.firstOrNull() ?: return
        // The cm keypad is checked before measured units, so it wins for a unit that fits both.
        when {
            Units.usesCmKeypad(p.unit) -> showCmDialog(p, variant)
            Units.measured(p.unit) -> showAmountDialog(p, variant)
            else -> addToCart(p, variant, 1)
        }
    }

    /**
     * Merging by variant id adds qty in the line's own units, so hundredths add to hundredths; the
     * existing line keeps its original product object.
     */
    private fun addToCart(p: PosProduct, variant: VariantDto, qty: Int) {
        val existing = cart.find { it.variant.id == variant.id }
        if (existing != null) existing.qty += qty else cart += CartLine(p, variant, qty)
        refreshCart()
    }

    /** Barcode: finds the variant and adds it directly; otherwise finds the product by barcode or SKU. */
    private fun handleScan() {
        // The text is cleared before matching, so an empty or whitespace-only scan returns right
        // away with the field already cleared.
        val code = scanField.text.trim()
        scanField.clear()
        if (code.isEmpty()) return
        // The first product that owns a variant with this exact barcode wins; the scan then
        // bypasses pickProduct and its dialogs.
        for (p in products) {
            val v = p.dto.variants.find { it.barcode == code }
            if (v != null) {
                // For bulk goods a scan is 1 unit of measure (100 hundredths); for the rest, 1 unit.
                addToCart(p, v, if (Units.measured(p.unit)) 100 else 1)
                return
            }
        }
        // No variant: the product is looked up by its barcode or its SKU.
        products.find { it.dto.barcode == code || it.dto.sku == code.uppercase() }
            ?.let { pickProduct(it); return }
        // Nothing matched; the toast shows the scanned code.
        app.toast.show(I.get("pos.notfound", code))
    }

    /**
     * Measured lines hold hundredths (or centimetres), so the price is scaled by qty/100 with Long
     * integer division, truncating. Example: priceMinor 500000 and qty 250 give 500000*250/100 =
     * 1250000.
     */
    private fun lineTotalMinor(l: CartLine) =
        if (Units.measured(l.product.unit)) l.product.priceMinor * l.qty / 100
        else l.product.priceMinor * l.qty

    /**
     * Remaining and change are each clamped at zero, so only one can be positive. Example: total
     * 100000 and paid 120000 give remaining 0 and change 20000.
     */
    private fun totalMinor() = cart.sumOf { lineTotalMinor(it) }
    private fun paidMinor() = payments.sumOf { it.amountGsMinor }
    private fun remainingMinor() = (totalMinor() - paidMinor()).coerceAtLeast(0)
    private fun changeMinor() = (paidMinor() - totalMinor()).coerceAtLeast(0)

    /**
     * The metre case is checked before measured units, so metre lines show centimetres rather than
     * a decimal amount.
     */
    private fun qtyLabel(l: CartLine): String = when {
        // For metres the quantity is shown in centimetres.
        l.product.unit == "meter" -> "${l.qty} cm"
        Units.measured(l.product.unit) -> "${fmtAmount(l.qty)} ${Units.short(l.product.unit)}"
        else -> "${l.qty}"
    }

    /**
     * Formats hundredths with a comma and no trailing zeros: 1250 becomes "12,5", 1205 becomes
     * "12,05" and 1200 becomes "12".
     */
    private fun fmtAmount(hundredths: Int): String {
        val whole = hundredths / 100
        val frac = hundredths % 100
        return if (frac == 0) "$whole" else "$whole,${"$frac".padStart(2, '0').trimEnd('0')}"
    }

    /**
     * Builds the cart panel once; the client labels, cartBox and totalsBox inside it are fields
     * redrawn later by refreshClient and refreshCart.
     */
    private fun buildCartPanel(): VBox {
        val p = VBox(12.0).apply {
            styleClass += "bordered"
            padding = Insets(16.0)
        }
        val changeBtn = Ui.textButton(I.get("pos.cliente.cambiar")).apply {
            graphic = Icons.label(Icons.PERSON, 16.0)
            setOnAction { onCartPanelClientClicked() }
        }
        val head = HBox(
            8.0, Ui.kicker(I.get("pos.cliente")),
            Ui.spacer(), changeBtn
        )
        head.alignment = Pos.CENTER_LEFT
        // children[1] is the spacer between the kicker and the change button, which pushes the
        // button to the right edge.
        HBox.setHgrow(head.children[1], Priority.ALWAYS)
        cobrarButton.maxWidth = Double.MAX_VALUE
        cobrarButton.alignment = Pos.CENTER
        // Cobrar only switches to the cobro tab; the sale is confirmed there.
        cobrarButton.setOnAction { onCartPanelItemsClicked() }
        // Cancelling goes through the PIN dialog via onCartPanelCancelClicked.
        val cancelBtn = Ui.textButton(I.get("pos.cancelar")).apply {
            maxWidth = Double.MAX_VALUE; setOnAction { onCartPanelCancelClicked() }
        }
        p.children += head
        p.children += clienteName
        p.children += clienteDoc
        p.children += Ui.kicker(I.get("pos.items"))
        p.children += cartBox
        p.children += totalsBox
        p.children += cobrarButton
        p.children += cancelBtn
        return p
    }

    /**
     * Also refreshes the cobro header, which shows the same customer name.
     */
    private fun refreshClient() {
        clienteName.text = customer?.name ?: I.get("pos.cliente.consumidor")
        clienteDoc.text = customer?.doc ?: I.get("pos.cliente.sindoc")
        refreshCobroHeader()
    }

    /**
     * Main redraw after any cart change. It rebuilds the rows and totals and cascades to the cobro
     * header, the credit box and the pay totals, which all depend on the cart total.
     */
    private fun refreshCart() {
        val rows: List<Node> = if (cart.isEmpty()) listOf(
            Ui.muted(I.get("pos.carrito.vacio"), "body2")
        ) else cart.map { cartRow(it) }
        cartBox.children.setAll(rows)
        val total = totalMinor()
        // Lines are split by ivaLabel; refreshCart divides each group total by 11 or 21 with
        // integer division. Example: 110000 at 10% gives 10000, and 21000 at 5% gives 1000.
        val t10 = cart.filter { it.product.ivaLabel == "10%" }.sumOf { lineTotalMinor(it) }
        val t5 = cart.filter { it.product.ivaLabel == "5%" }.sumOf { lineTotalMinor(it) }
        // Measured products count as one item each, regardless of quantity
        val count = cart.sumOf { if (Units.measured(it.product.unit)) 1 else it.qty }
        // The count comes from the loop above: 3 shirts plus one weighed line show 4.
        val countLbl = Label(I.get("pos.articulos.count", count)).apply { styleClass += "body2" }
        // Prices include IVA: the 10% share is total/11, the 5% share is total/21
        totalsBox.children.setAll(
            countLbl,
            Ui.muted(I.get("pos.iva10", Money.gs(t10 / 11)), "body2"),
            Ui.muted(I.get("pos.iva5", Money.gs(t5 / 21)), "body2"),
            Label(I.get("pos.total", Money.gs(total))).apply { styleClass += "h5" }
        )
        // An empty cart disables Cobrar; payments and confirm are handled separately in
        // refreshPayTotals.
        cobrarButton.isDisable = cart.isEmpty()
        refreshCobroHeader()
        refreshCreditBox()
        refreshPayTotals()
    }

    /**
     * One cart line: name with size and colour, then a row with SKU, minus, quantity, plus, line
     * total and a remove button.
     */
    private fun cartRow(line: CartLine): Node {
        val box = VBox(4.0).apply {
            padding = Insets(8.0, 0.0, 8.0, 0.0)
            // Inline border draws only a bottom divider between lines.
            style =
                "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 1 0;"
        }
        // Null and empty size or colour are dropped, so size "M" with no colour gives just "M" and
        // the separator only appears when both exist.
        val sub = listOfNotNull(line.variant.size, line.variant.color)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        box.children += Label(line.product.name + if (sub.isNotEmpty()) " — $sub" else "")
            .apply { styleClass += listOf("bold", "body2") }
        val row = HBox(8.0).apply { alignment = Pos.CENTER_LEFT }
        val sku =
            Ui.muted(line.variant.sku, "caption").apply { HBox.setHgrow(this, Priority.ALWAYS); maxWidth = Double.MAX_VALUE }
        // Minus and plus pass -1 and +1; updateQty scales and clamps them.
        val minus = stepButton("−") { updateQty(line, -1) }
        val qty =
            Label(qtyLabel(line)).apply { styleClass += listOf("bold", "body2"); minWidth = 46.0; alignment = Pos.CENTER }
        val plus = stepButton("+") { updateQty(line, +1) }
        val lineTotal =
            Label(Money.gs(lineTotalMinor(line))).apply { styleClass += listOf("bold", "body2"); minWidth = 86.0; alignment = Pos.CENTER_RIGHT }
        // Removal asks for a PIN through removeCartLine.
        val removeBtn = Ui.textButton("×").apply {
            tooltipText(I.get("pos.quitar.tooltip"))
            setOnAction { removeCartLine(line) }
        }
        row.children += listOf(sku, minus, qty, plus, lineTotal, removeBtn)
        box.children += row
        return box
    }

    /**
     * Shorthand used on the view toggles and the cart remove button.
     */
    private fun Button.tooltipText(text: String) {
        tooltip = Tooltip(text)
    }

    private fun stepButton(text: String, action: () -> Unit): Button {
        return Ui.textButton(text).apply {
            padding = Insets(2.0, 8.0, 2.0, 8.0)
            // Clicks go through pressStep with the quantity change passed in, rather than
            // running updateQty directly.
            setOnAction { pressStep(action) }
        }
    }

    /**
     * Steps of 1 with a floor of 1 for plain units, so the × button is the only way to drop a
     * line. For measured units the floor is 10 hundredths; e.g. 250 minus one step gives 240, and
     * 15 minus one gives 10.
     */
    private fun updateQty(line: CartLine, delta: Int) {
        // Measured units change in steps of 10 with a minimum of 10
        val m = Units.measured(line.product.unit)
        val q = if (m) delta * 10 else delta
        val min = if (m) 10 else 1
        line.qty = (line.qty + q).coerceAtLeast(min)
        refreshCart()
    }

    // ---- cobro (payment view) ---------------------------------------------------------------------
    // Builds the payment (cobro) panel and keeps its cash/credit mode and its buttons in sync.
    private fun buildCobro(): Node {
        // One button per currency, plus the card button.
        val currencyRow = FlowPane(8.0, 8.0).apply {
            // Buttons are collected by code so restylePayButtons can highlight the selected one.
            val btns = mutableMapOf<String, Button>()
            currencies.forEach { c ->
                val b = Button(c.code).apply {
                    graphic = Flags.view(c.flag, 20.0); graphicTextGap = 8.0
                    setOnAction { selectCurrency(c) }
                }
                children += b
                btns[c.code] = b
            }
            // Set before restylePayButtons runs below, which reads both currencyButtons and
            // cardButton.
            currencyButtons = btns
            cardButton = Button(I.get("pos.cobro.tarjeta")).apply {
                graphic = Icons.label(Icons.CREDIT_CARD, 16.0); graphicTextGap = 8.0
                tooltip = Tooltip(I.get("pos.cobro.tarjeta.tooltip"))
                setOnAction { selectCard() }
            }
            children += cardButton
            restylePayButtons()
        }

        // Amount input row: "Gs." prefix + amount field + EXACTO / AGREGAR.
        val amountRow = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            // The prefix label sits to the left of the field and follows the chosen method and
            // currency.
            payAmountField.setPrefWidth(200.0)
            children += HBox(8.0, amountPrefix, payAmountField).apply { alignment = Pos.CENTER_LEFT }
            children += Ui.outlined(I.get("pos.cobro.exacto")).apply {
                // Fills the field with the remaining balance in the selected currency; the payment
                // is only registered on AGREGAR or Enter.
                setOnAction { fillRemaining() }
            }
            children += Ui.contained(I.get("pos.cobro.agregar")).apply {
                setOnAction { onAddPaymentClicked() }
            }
        }
        // Enter in the amount field adds the payment, the same as AGREGAR.
        payAmountField.setOnAction { onAddPaymentClicked() }
        // Every keystroke refreshes the conversion line for foreign cash.
        payAmountField.textProperty().addListener { _, _, _ -> onPayAmountChanged() }

        // Mode switch between cash and credit; drives the title and which lower panel is shown.
        contadoButton = Button(I.get("pos.cobro.tipo.contado")).apply { setOnAction { setCondition("cash") } }
        // setCondition ignores a click on the already active mode.
        creditoButton = Button(I.get("pos.cobro.tipo.credito")).apply { setOnAction { setCondition("credit") } }

        // The whole cash payment area; refreshCobroMode hides it in credit mode.
        paymentSection = VBox(20.0,
            VBox(8.0,
                Ui.muted(I.get("pos.cobro.agregar.label"), "body2"),
                currencyRow, amountRow, conversionLabel),
            VBox(8.0, Ui.muted(I.get("pos.cobro.pagos"), "body2"), paymentsBox),
            payTotalsBox)

        // Needs paymentSection and both mode buttons, all assigned just above.
        refreshCobroMode()

        // The confirm button's handler is set here; its enabled state is owned by
        // refreshPayTotals.
        return VBox(20.0).apply {
            maxWidth = 520.0
            children += VBox(4.0, cobroTitle, cobroHeader)
            children += VBox(8.0, Ui.muted(I.get("pos.cobro.tipo"), "body2"), HBox(8.0, contadoButton, creditoButton))
            children += creditBox
            children += paymentSection
            children += HBox(12.0).apply {
                children += Ui.outlined(I.get("pos.cobro.volver")).apply { setOnAction { onBackClicked() } }
                children += confirmarButton.apply { setOnAction { onConfirmClicked() } }
            }
        }
    }

    /**
     * Switching to credit drops every entered payment; switching to cash stops polling and forgets
     * the credit request but keeps the customer.
     */
    private fun setCondition(value: String) {
        if (condition == value) return
        condition = value
        if (value == "credit") {
            payments.clear()
            refreshPayments()
        } else {
            clearCreditRequest()
        }
        refreshCobroMode()
    }

    /** Reflect [condition] in the title, the mode buttons, and which body section is visible. */
    private fun refreshCobroMode() {
        // Title, button styles and section visibility all follow this one flag.
        val credit = condition == "credit"
        cobroTitle.text = I.get(if (credit) "pos.cobro.title.credito" else "pos.cobro.title").uppercase()
        contadoButton.styleClass.setAll("button", if (credit) "btn-outlined" else "btn-contained")
        creditoButton.styleClass.setAll("button", if (credit) "btn-contained" else "btn-outlined")
        // isManaged is turned off along with visibility so the hidden section takes no layout
        // space.
        paymentSection.isVisible = !credit; paymentSection.isManaged = !credit
        creditBox.isVisible = credit; creditBox.isManaged = credit
        refreshCreditBox()
        refreshPayTotals()
    }

    /**
     * Outside credit mode the box is simply emptied. Otherwise it shows the total plus one of
     * three states: no customer, a customer without credit, or a customer with credit enabled.
     */
    internal fun refreshCreditBox() {
        if (condition != "credit") { creditBox.children.clear(); return }
        val nodes = mutableListOf<Node>(Label(I.get("pos.credito.total", Money.gs(totalMinor()))).apply { styleClass += "body2"; isWrapText = true })
        val c = customer
        when {
            c == null -> {
                nodes += Label(I.get("pos.credito.sincliente")).apply { styleClass += "bold"; styleClass += "body2"; style = "-fx-text-fill: -accent;" }
                // Leaves this screen for the customer list and shows a hint toast.
                nodes += Ui.outlined(I.get("pos.credito.elegir")).apply { setOnAction { shell.navigateById("clientes"); app.toast.show(I.get("pos.credito.creanuevo")) } }
            }
            !c.creditEnabled -> {
                nodes += Label(I.get("pos.credito.sinflag", c.name)).apply { styleClass += "bold"; styleClass += "body2"; style = "-fx-text-fill: -accent;"; isWrapText = true }
                // Shows a pending tag or a declined note from creditRequest's second value; no
                // request shows neither.
                when (creditRequest?.second) {
                    "pending" -> nodes += HBox(8.0, Ui.tag(I.get("pos.credito.tag.pendiente"), "accent"), Ui.muted(I.get("pos.credito.pendiente"), "body2")).apply { alignment = Pos.CENTER_LEFT }
                    "declined" -> nodes += Ui.muted(I.get("pos.credito.rechazada"), "body2").apply { isWrapText = true }
                }
                // Autorizar opens CreditAuthDialog; solicitar is hidden while a request is
                // pending, so only one request is sent at a time from here.
                nodes += HBox(8.0).apply { children += Ui.outlined(I.get("pos.credito.autorizar")).apply { setOnAction { onCreditRequested(c) } }; if (creditRequest?.second != "pending") children += Ui.outlined(I.get("pos.credito.solicitar")).apply { setOnAction { requestApproval() } } }
            }
            else -> nodes += HBox(8.0, Ui.tag(I.get("pos.credito.tag"), "accent"), Ui.muted(I.get("pos.credito.habilitado", c.name), "body2")).apply { alignment = Pos.CENTER_LEFT }
        }
        creditBox.children.setAll(nodes)
    }

    /** Credit sale: creates a request and starts polling with its id. `alreadyEnabled`
     * enables credit at once; without an `id` nothing is started. */
    private fun requestApproval() { val c = customer ?: return; app.scope.launch {
        // Sends the customer id and the cart total as a decimal string. A reply with
        // alreadyEnabled false and no id changes nothing; any exception is logged and shown as a
        // toast.
        try { val r = app.api.createCreditRequest(CreditRequestCreate(c.id, Money.toDecimalString(totalMinor()))); when {
            r.alreadyEnabled -> enableLocalCredit(c.id)
            // The state is set before polling starts so refreshCreditBox immediately shows the
            // pending tag and hides solicitar.
            r.id != null -> { creditRequest = r.id to "pending"; app.toast.show(I.get("pos.credito.enviada")); startPolling(r.id); refreshCreditBox() }
        } } catch (e: Exception) { Log.error("pos", "requestApproval failed", e); app.toast.show(errorText(e)) }
    } }

    /**
     * A new request replaces any earlier poll for this screen.
     */
    private fun startPolling(requestId: Int) { pollJob?.cancel()
        // selrenor.creditPollMs sets the polling interval in ms (4 s by default).
        val interval = System.getProperty("selrenor.creditPollMs")?.toLongOrNull() ?: 4000L
        // Each pass waits the interval first and then asks for the status. Errors are logged and
        // polling goes on; a non-pending status cancels the job, which stops at the next delay
        // after the status branch below has run.
        pollJob = app.scope.launch { while (true) { delay(interval); try { val r = app.api.creditRequestStatus(requestId); if (r.status != "pending") { pollJob?.cancel()
            // Approval enables credit for whichever customer is selected when the reply arrives;
            // declined and expired only change creditRequest and redraw.
            when (r.status) { "approved" -> { creditRequest = null; customer?.let { enableLocalCredit(it.id) }; app.toast.show(I.get("pos.credito.aprobada")) }
                "declined" -> { creditRequest = requestId to "declined"; refreshCreditBox(); app.toast.show(I.get("pos.credito.rechazada")) }
                "expired" -> { creditRequest = null; refreshCreditBox(); app.toast.show(I.get("pos.credito.expirada")) } } } } catch (e: Exception) { Log.error("pos", "creditRequestStatus poll failed", e) } } }
    }

    /**
     * Updates the local view models only, the list and the selected customer; the cache is not
     * written. Then it stops polling and redraws the credit box and pay totals so confirm can be
     * enabled.
     */
    internal fun enableLocalCredit(customerId: Int) { customers = customers.map { if (it.id == customerId) it.copy(creditEnabled = true) else it }
        if (customer?.id == customerId) customer = customer?.copy(creditEnabled = true); clearCreditRequest(); refreshCreditBox(); refreshPayTotals() }
    /**
     * Cancels the poll and forgets the request; used on mode change, customer change, approval and
     * reset.
     */
    private fun clearCreditRequest() { pollJob?.cancel(); pollJob = null; creditRequest = null }

    // Active rate in minor units (×10000): card charges in PYG at rate 1, cash uses the chosen currency.
    private fun activeRateMinor(): Long = if (payMethod == "card") SaleMath.RATE_SCALE else currencies.first { it.code == payCurrency }.rateMinor
    /**
     * In card mode no currency button is highlighted; the prefix follows the same method and
     * currency.
     */
    private fun restylePayButtons() {
        currencies.forEach { c -> currencyButtons[c.code]?.styleClass?.setAll("button", if (payMethod == "cash" && payCurrency == c.code) "btn-contained" else "btn-outlined") }
        cardButton.styleClass.setAll("button", if (payMethod == "card") "btn-contained" else "btn-outlined")
        refreshPrefix(amountPrefix)
    }
    private fun refreshConversion() { // live conversion only for cash in a foreign currency with an amount entered
        // first{} throws if payCurrency is not among the cached currencies.
        val c = currencies.first { it.code == payCurrency }
        val raw = Ui.wireAmount(payAmountField.text)
        // The base currency, card mode and an empty field hide the line and take it out of layout.
        val show = payMethod == "cash" && payCurrency != "PYG" && payAmountField.text.isNotBlank()
        conversionLabel.isVisible = show; conversionLabel.isManaged = show
        // Unparsable text converts as 0.
        if (show) { val orig = runCatching { Money.parseScaled(raw) }.getOrDefault(0L); val gs = Money.convertToPyg(orig, c.rateMinor)
            // The rate is shown as whole guaraníes per unit: rateMinor divided by RATE_SCALE drops
            // any fraction.
            conversionLabel.text = I.get("pos.cobro.conversion", c.symbol, payAmountField.text, Money.groupEsPy(c.rateMinor / SaleMath.RATE_SCALE), Money.gs(gs)) }
    }

    /**
     * Called from refreshClient, refreshCart and selectTab so name and total stay current.
     */
    private fun refreshCobroHeader() { val who = customer?.name ?: I.get("pos.cliente.consumidor"); cobroHeader.text = I.get("pos.cobro.subtitle", who, Money.gs(totalMinor())) }

    /**
     * Empty, zero, negative or unparsable amounts are ignored silently. A card payment above the
     * remaining balance is refused with a toast, while cash may exceed it and the excess becomes
     * change.
     */
    private fun addPayment() {
        val raw = Ui.wireAmount(payAmountField.text)
        val scaled = runCatching { Money.parseScaled(raw) }.getOrDefault(0L)
        if (scaled <= 0) return
        val amountMinor = scaled; val rate = activeRateMinor()
        val currency = if (payMethod == "card") "PYG" else payCurrency
        // The guaraní value is fixed now; later cache changes do not revalue an entered payment.
        val gs = Money.convertToPyg(amountMinor, rate)
        // A card cannot charge more than the remaining balance.
        if (payMethod == "card" && gs > remainingMinor()) { app.toast.show(I.get("pos.cobro.overpay")); return }
        // The field is cleared only after a successful add, so a refused card amount stays for
        // editing.
        payments.add(Payment(payMethod, currency, amountMinor, gs)); payAmountField.clear(); refreshPayments()
    }

    /**
     * Also updates the tab count and the totals.
     */
    private fun refreshPayments() {
        refreshTabLabels()
        paymentsBox.children.setAll(
            if (payments.isEmpty()) listOf(Ui.muted(I.get("pos.cobro.sinpagos"), "body2"))
            else payments.map { p -> paymentRow(p) }
        )
        refreshPayTotals()
    }

    /**
     * Cash rows name the currency and, for foreign cash, the native amount; card rows use a fixed
     * label. Every row shows the guaraní amount.
     */
    private fun paymentRow(p: Payment): Node = HBox(12.0).apply {
        alignment = Pos.CENTER_LEFT
        styleClass.add("bordered")
        padding = Insets(6.0, 10.0, 6.0, 10.0)
        val label = if (p.method == "card") I.get("pos.cobro.tarjeta.label")
            else I.get("pos.cobro.efectivo", p.currency) +
                if (p.currency != "PYG") " — " + Money.formatNative(p.amountMinor, "").trim() else ""
        children += Label(label).also { it.styleClass.add("body2"); it.maxWidth = Double.MAX_VALUE; HBox.setHgrow(it, Priority.ALWAYS) }
        children += Label(Money.gs(p.amountGsMinor)).also { it.styleClass += listOf("bold", "tnum") }
        // Card rows offer anular, cash rows quitar; both go to removePayment.
        children += Ui.textButton(if (p.method == "card") I.get("pos.cobro.anular") else I.get("pos.cobro.quitar")).apply {
            setOnAction {
                // Voiding a card payment asks for a PIN first; cash payments are removed at once.
                removePayment(p)
            }
        }
    }

    /**
     * Paid, remaining and change are all in guaraníes.
     */
    private fun refreshPayTotals() {
        payTotalsBox.children.setAll(
            Label(I.get("pos.cobro.pagado", Money.gs(paidMinor()))).apply { styleClass.add("body2") },
            Label(I.get("pos.cobro.falta", Money.gs(remainingMinor()))).apply { styleClass += listOf("bold", "body2"); style = "-fx-text-fill: -accent;" },
            Label(I.get("pos.cobro.vuelto", Money.gs(changeMinor()))).apply { styleClass.add("body2") },
        )
        // Confirm stays disabled when offline, with an empty or zero-total cart, in credit mode
        // without a credit-enabled customer, or in cash mode while paid is below total. Example:
        // total 100000 and paid 90000 keep it disabled.
        confirmarButton.isDisable = app.offline.get() || cart.isEmpty() || totalMinor() == 0L ||
            if (condition == "credit") customer?.creditEnabled != true else paidMinor() < totalMinor()
    }

    // ---- variants --------------------------------------------------------------------------
    private fun showVariantPicker(p: PosProduct, variants: List<VariantDto>) {
        // lateinit works because no button can be clicked before app.modal.show returns and
        // assigns the handle.
        lateinit var handle: ModalHost.Handle
        val grid = TilePane().apply {
            hgap = 8.0; vgap = 8.0; prefColumns = 2
            children += variants.map { v ->
                val label = listOfNotNull(v.size, v.color).joinToString(" · ").ifEmpty { v.sku }
                Ui.outlined(label).apply {
                    maxWidth = Double.MAX_VALUE
                    setOnAction { pickVariant(p, v, handle) }
                }
            }
        }
        // Each variant button adds one unit and closes the modal through pickVariant.
        handle = app.modal.show(p.name, grid)
    }

    /** Quantity dialog in centimetres. */
    private fun showCmDialog(p: PosProduct, variant: VariantDto) {
        // Assigned by app.modal.show below, before the cancel and add buttons can fire.
        lateinit var handle: ModalHost.Handle
        // Starts at 100, and refreshCmPreview's 10 cm minimum keeps agregar disabled for smaller
        // values.
        val field = TextField("100").apply {
            style = "-fx-alignment: CENTER_RIGHT; -fx-font-size: 24px;"
            // only digits are accepted
            textProperty().addListener { _, _, n ->
                val digits = n.filter { it.isDigit() }
                // Setting text again triggers this listener once more, which then sees only digits
                // and stops.
                if (digits != n) text = digits
            }
        }
        val preview = Label().apply { styleClass.add("body2") }
        val agregar = Ui.contained(I.get("pos.cm.agregar"))
        fun refresh() {
            refreshCmPreview(field, preview, p, agregar)
        }
        // Every change redraws the preview and the add button's state.
        field.textProperty().addListener { _, _, _ -> refresh() }
        refresh()
        // The cart keeps metres in centimetres, so the typed value is added as it is.
        agregar.setOnAction { confirmCm(p, variant, field, handle) }
        // Cancel and agregar are passed as footer buttons; both close through the handle.
        handle = app.modal.show(p.name, VBox(12.0,
            Ui.muted(I.get("pos.cm.helper", Money.gs(p.priceMinor)), "body2"),
            HBox(8.0, field.also { HBox.setHgrow(it, Priority.ALWAYS) }, Label("cm")).apply { alignment = Pos.CENTER_LEFT },
            preview),
            listOf(Ui.outlined(I.get("common.cancel")).apply { setOnAction { closeCmDialog(handle) } }, agregar))
        // Focus goes to the field so the cashier can type right away.
        field.requestFocus()
    }

    /** Opens a small modal asking how many units/kg of a weighted product. */
    private fun showAmountDialog(product: PosProduct, variant: VariantDto) {
        // The size, when present, is appended to the name for the preview line.
        val shortName = variant.size?.let { product.name + " · " + it } ?: product.name
        // The buttons close the dialog through this handle, which is only assigned after
        // app.modal.show returns; refresh() and the listeners never touch it before then.
        lateinit var handle: ModalHost.Handle

        // Typed amount in hundredths: 50.00 -> 5000; unparsable text counts as zero.
        fun hundredths(field: TextField): Int {
            // A comma is read as a decimal point; text that cannot be parsed, such as "1.2.3",
            // becomes zero.
            val n = field.text.replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO
            // Extra decimals are truncated by toInt: "1.234" gives 123 and "1,5" gives 150.
            return n.movePointRight(2).toInt()
        }

        // Hint shown above the field.
        val hint = Ui.muted(I.get("pos.qty.hint.zero"), "body2").apply { isWrapText = true }

        // Starts empty; filterAmountField strips anything other than digits, dots and commas.
        val field = TextField("").apply {
            promptText = "0.00"; maxWidth = Double.MAX_VALUE
            // only digits and decimal separators are accepted
            textProperty().addListener { _, _, n -> filterAmountField(this, n) }
        }
        val preview = Label()
        val agregar = Ui.contained(I.get("pos.qty.add"))
        // Disabled until refresh sees a positive amount.
        agregar.maxWidth = Double.MAX_VALUE; agregar.isDisable = true

        fun refresh() {
            val q = hundredths(field)
            // Example: field "2,5" gives q 250, previewed as "2,5" with the price times 250/100.
            preview.text = I.get("pos.qty.preview", fmtAmount(q), shortName, Money.gs(product.priceMinor * q / 100))
            agregar.isDisable = q <= 0
        }
        field.textProperty().addListener { _, _, _ -> refresh() }
        // The amount is re-read on click and re-checked, so a zero amount never reaches the cart.
        agregar.setOnAction {
            val q = hundredths(field)
            if (q > 0) {
                addToCart(product, variant, q); handle.close()
            }
        }
        // Sets the initial preview and button state before the modal is shown.
        refresh()

        val cancel = Ui.outlined(I.get("common.cancel")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { handle.close() }
        }

        // Cancel and agregar sit inside the content here, not as footer buttons.
        handle = app.modal.show(I.get("pos.qty.title"), VBox(8.0, hint, field, preview, agregar, cancel))
    }

    /**
     * Fills the local list from the cache each time view() runs.
     */
    private fun loadCustomers() {
        customers = Caches.customers().map { it.toVM() }
    }

    /**
     * A null document gives the "sin doc" label, otherwise the uppercased type and the number. A
     * blank number becomes a null docRaw, so the RUC search never matches it.
     */
    private fun CustomerDto.toVM(): CustomerVM {
        val doc = docNumber
        val docLabel = if (doc == null) I.get("pos.cliente.sindoc")
        else "${docType.uppercase()} $doc"
        return CustomerVM(id, name, docLabel, doc?.takeIf { it.isNotBlank() }, creditEnabled)
    }

    // ——— Customer picker ———

    private fun showClienteDialog() {
        // Assigned by app.modal.show at the end; pick and the buttons only run after that.
        lateinit var handle: ModalHost.Handle

        /** Sets the sale's customer ("Sin nombre" resets to Consumidor Final). */
        fun pick(c: CustomerVM?) {
            // Switching customer always resets any credit request, since credit applies to one
            // customer.
            customer = c
            clearCreditRequest()           // Credit applies to a specific customer: switching resets the default choice
            refreshClient(); refreshCreditBox(); refreshPayTotals()
            handle.close(); scanField.requestFocus()
        }

        // Keeps only letters and digits, lowercased, so "80.012-3" and "800123" compare equal.
        fun normalized(doc: String) = doc.filter { it.isLetterOrDigit() }.lowercase()

        val ruc = TextField().apply { promptText = I.get("pos.cliente.ruc") }
        val name = TextField().apply { promptText = I.get("pos.cliente.name") }
        val phone = TextField().apply { promptText = I.get("pos.cliente.phone") }
        val email = TextField().apply { promptText = I.get("pos.cliente.email") }

        // Needs a non-blank name. The button is disabled while the request runs and re-enabled
        // only on failure; success closes the dialog through pick.
        val crear = Ui.contained(I.get("pos.cliente.create")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction {
                if (name.text.isBlank()) return@setOnAction
                isDisable = true
                app.scope.launch {
                    val created = createCustomer(name.text, ruc.text, phone.text, email.text)
                    if (created == null) {
                        isDisable = false
                        return@launch
                    }
                    // The new customer is appended locally; createCustomer has already put it into
                    // the cache.
                    customers = customers + created
                    pick(created)
                }
            }
        }

        // Form for a new customer, shown only when the typed RUC matches nobody
        val form = VBox(8.0, name, phone, email, crear)
        // Filled by refreshResults with a hint, a not-found message or up to six matches.
        val resultBox = VBox(6.0)

        /** Matches the customer catalog **starting with** the typed RUC. */
        fun refreshResults() {
            // Prefix match on normalised documents. At most six matches are shown, and the
            // selected customer's button is drawn contained.
            val q = normalized(ruc.text)
            val matches = if (q.isEmpty()) emptyList() else customers.filter { c ->
                c.docRaw?.let { normalized(it).startsWith(q) } ?: false
            }
            // The create form appears only for a non-empty RUC with no match.
            val showForm = q.isNotEmpty() && matches.isEmpty()
            form.isVisible = showForm
            form.isManaged = showForm
            resultBox.children.setAll(
                when {
                    q.isEmpty() -> listOf(Ui.muted(I.get("pos.cliente.ruc.hint"), "body2").apply { isWrapText = true })
                    matches.isEmpty() -> listOf(Ui.muted(I.get("pos.cliente.notfound"), "body2").apply { isWrapText = true })
                    else -> matches.take(6).map { c ->
                        (if (customer?.id == c.id) Ui.contained(c.name + " \u2014 " + c.doc)
                        else Ui.outlined(c.name + " \u2014 " + c.doc)).apply {
                            maxWidth = Double.MAX_VALUE
                            setOnAction { pick(c) }
                        }
                    }
                }
            )
        }
        // Every edit of the RUC field re-runs the search.
        ruc.textProperty().addListener { _, _, _ -> refreshResults() }

        // Clears the customer back to the final consumer.
        val unnamed = Ui.outlined(I.get("pos.cliente.sinNombre")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { pick(null) }
        }

        // Sets the initial hint and hides the form before the dialog is shown.
        refreshResults()
        handle = app.modal.show(I.get("pos.cliente.title"), VBox(8.0, ruc, resultBox, form, unnamed))
    }

    /**
     * Creates the customer on the server (POST /customers) and stores it in the cache. A failure
     * shows a toast and returns null, so the dialog can retry.
     */
    private suspend fun createCustomer(name: String, doc: String, phone: String, email: String): CustomerVM? {
        // docType comes from the typed document: blank gives "none", a hyphen gives "ruc",
        // anything else "ci". So "1234567-8" is sent as ruc.
        try {
            val created = app.api.createCustomer(
                CreateCustomerRequest(
                    name = name,
                    docType = if (doc.isBlank()) "none" else if (doc.contains("-")) "ruc" else "ci",
                    docNumber = doc.trim(),
                    phone = phone, email = email,
                ),
            )
            // Written to the cache before returning, so later loads of the customer list include
            // it.
            Caches.upsertCustomer(created)
            return created.toVM()
        } catch (e: Exception) {
            // Any exception is logged and shown with errorText; the null return re-enables the
            // create button.
            Log.error("pos", "createCustomer failed", e)
            app.toast.show(errorText(e))
            return null
        }
    }

    // ---- checkout ----
    private fun confirmSale() {
        // Disabled first so a second click cannot submit twice while this runs; refreshPayTotals
        // below recomputes the state.
        confirmarButton.isDisable = true
        // The same uuid goes into the sale request and the local checkout.
        val uuid = UUID.randomUUID().toString()
        // Measured quantities go as decimal strings: 250 gives "2.50" and 200 gives "2", since
        // only a trailing ".00" is stripped. Credit sales send no payments.
        val req = SaleRequest(
            customerId = customer?.id,
            condition = condition,
            lines = cart.map {
                // Each request line is the variant id with its quantity string.
                SaleLineRequest(
                    it.variant.id,
                    if (Units.measured(it.product.unit))
                        BigDecimal.valueOf(it.qty.toLong()).movePointLeft(2).setScale(2).toPlainString().replace(Regex("\\.00$"), "")
                    else it.qty.toString()
                )
            },
            payments = if (condition == "credit") emptyList() else payments.map { SalePaymentRequest(method = it.method, currency = it.currency, amount = Money.toDecimalString(it.amountMinor)) },
            clientUuid = uuid,
        )
        // The local sale, the request, its uuid, company data, establishment code, branch name and
        // customer name and document all go to Checkout.prepare; the outcome decides what happens
        // next.
        val r = Checkout.prepare(
            localSaleOf(),
            req,
            uuid,
            Caches.company(),
            establishmentCode(),
            SessionStore.session?.branchName ?: "",
            customer?.name,
            customer?.doc,
        )
        // Recomputed before branching, so after a refusal the button is enabled again if the
        // totals still allow it.
        refreshPayTotals()
        when (r) {
            is Checkout.Result.Refused -> {
                // A refusal only shows its message; cart and payments stay as they are.
                app.toast.show(I.get(r.messageKey))
            }
            is Checkout.Result.Ready -> {
                // The invoice dialog's close or "nueva venta" resets the sale.
                showInvoiceDialog(r.invoice)
                // Push queued sales right away.
                app.drainOutbox()
            }
        }
    }

    // ── Cart ─────────────────────────────────────────────────────────────

    private fun localSaleOf(): LocalSale {
        // quantityMinor is always in hundredths: measured qty is passed as is, plain qty times
        // 100, so 3 units become 300.
        val lines = cart.map { l ->
            LocalSaleLine(
                variantId = l.variant.id,
                variantSku = l.variant.sku,
                productName = l.product.name,
                size = l.variant.size,
                color = l.variant.color,
                unit = l.product.unit,
                quantityMinor = if (Units.measured(l.product.unit)) l.qty.toLong() else l.qty * 100L,
                unitPriceMinor = l.product.priceMinor,
                ivaRate = if (l.product.ivaLabel == "10%") SaleMath.IVA_10 else SaleMath.IVA_5,
            )
        }
        // Credit sales carry no payments. Each payment takes its currency's current rate, falling
        // back to RATE_SCALE when the code is not in the list.
        val locPayments = if (condition == "credit") emptyList() else payments.map { p ->
            val cur = currencies.find { it.code == p.currency }
            // Card payments are recorded as PYG, so they take the base currency's rate.
            LocalSalePayment(p.method, p.currency, p.amountMinor, cur?.rateMinor ?: SaleMath.RATE_SCALE)
        }
        return LocalSale(lines, locPayments, condition)
    }

    /** Establishment code of the session's branch, "001" when it is unknown. */
    private fun establishmentCode(): String {
        // No session or no matching branch both give "001".
        val branchId = SessionStore.session?.branchId
        return Caches.branches().find { it.id == branchId }?.establishmentCode ?: "001"
    }

    /**
     * Full reset, unlike cancelSale: customer, condition and credit request are cleared too.
     */
    private fun resetSale() {
        cart.clear(); payments.clear(); customer = null
        condition = "cash"
        clearCreditRequest()
        // Runs before the other refreshes so the cash layout is restored before they redraw.
        refreshCobroMode()
        refreshCart(); refreshPayments(); refreshClient()
        selectTab(0)
    }

    // ── Dialogs ──────────────────────────────────────────────────────────


    private fun showInvoiceDialog(invoice: InvoicePreviewDto) {
        // Nullable var because the "nueva venta" handler is created before show() returns the
        // handle.
        var handle: ModalHost.Handle? = null
        // Credit is detected by the exact text "Crédito"; a null condition is displayed as
        // "Contado".
        val isCredit = invoice.condition == "Crédito"
        val content = VBox(8.0).apply {
            children += Label(
                I.get(if (isCredit) "pos.venta.factura.credito" else "pos.venta.factura",
                    invoice.invoiceNumber, invoice.timbrado),
            ).apply { styleClass += "xbold" }
            listOf(
                Ui.muted(
                    "${invoice.company.legalName} · RUC ${invoice.company.ruc} · " +
                            "${invoice.branchName}" +
                            (invoice.company.validUntil?.let { " · Vigencia $it" } ?: ""),
                    "body2",
                ).apply { isWrapText = true },
                Label(I.get("pos.venta.cliente", invoice.customerName, invoice.customerDoc,
                    invoice.condition ?: "Contado"))
                    .apply { styleClass += "body2"; isWrapText = true },
                // Itemized lines.
                GridPane().apply {
                    // Headers occupy row 0 and invoice lines start at row 1; columns 2 and 4, unit
                    // price and subtotal, are right-aligned.
                    hgap = 6.0
                    listOf(
                        I.get("pos.venta.th.cant"), I.get("pos.venta.th.desc"),
                        I.get("pos.venta.th.punit"), I.get("pos.venta.th.iva"),
                        I.get("pos.venta.th.subtotal"),
                    ).forEachIndexed { c, h ->
                        add(Label(h.uppercase()).apply { styleClass += "table-head" }, c, 0)
                    }
                    // Row index r+1 keeps lines below the header row.
                    invoice.lines.forEachIndexed { r, l ->
                        listOf(
                            l.qty, l.description, l.unitPrice, l.iva, l.subtotal,
                        ).forEachIndexed { c, v ->
                            add(Label(v).apply {
                                styleClass += "table-cell"
                                if (c == 2 || c == 4) alignment = Pos.CENTER_RIGHT
                                maxWidth = Double.MAX_VALUE
                            }, c, r + 1)
                        }
                    }
                },
                Label(I.get("pos.venta.iva5", invoice.iva5)).apply { styleClass += "body2" },
                Label(I.get("pos.venta.iva10", invoice.iva10)).apply { styleClass += "body2" },
                Label(I.get("pos.venta.total", invoice.total)).apply { styleClass += "xbold" },
            ).forEach { children += it }
            // A credit sale has no payments to list.
            if (isCredit) {
                // Credit invoices get this note instead of the payment lines and change.
                children += Ui.muted(I.get("pos.venta.sinpagos"), "body2")
            } else {
                invoice.payments.forEach { l -> children += Ui.muted(l, "body2") }
                children += Label(I.get("pos.venta.vuelto", invoice.change)).apply { styleClass += "body2" }
            }
        }
        // The dialog's onClose also resets, so dismissing it any other way clears the sale as
        // well.
        handle = app.modal.show(
            I.get("pos.venta.title"), content,
            listOf(
                Ui.outlined(I.get("pos.venta.imprimir")).apply {
                    graphic = Icons.label(Icons.PRINT, 16.0)
                    // Printing leaves the dialog open, so it can be printed again.
                    setOnAction { PrintService.printInvoice(app, invoice) }
                },
                Ui.contained(I.get("pos.venta.nueva")).apply {
                    // The handle is assigned by show() before any button can be pressed, so the
                    // non-null assertion holds once the dialog is visible. Closing through the
                    // handle does not run onClose, so the sale is reset here.
                    setOnAction { handle!!.close(); resetSale() }
                },
            ),
            maxWidth = 560.0,
            onClose = { resetSale() },
        )
    }

    /**
     * Offline errors show the offline banner text; other errors show their message, or the class
     * name when the message is null.
     */
    internal fun errorText(e: Exception): String = when (e) {
        is OfflineException -> I.get("offline.banner")
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * Moves the key filter from the old scene to the new one and focuses the scan field. Leaving
     * every scene also stops credit polling.
     */
    private fun installShortcuts(old: Scene?, scene: Scene?) {
        keyFilter?.let { old?.removeEventFilter(KeyEvent.KEY_PRESSED, it) }
        if (scene != null) {
            attachFilter(scene)
            scanField.requestFocus()
        } else {
            pollJob?.cancel()
            pollJob = null
        }
    }

    /**
     * 300 ms debounce: each keystroke cancels the pending render, so typing "abc" quickly renders
     * only once.
     */
    private fun onSearchChanged() {
        searchJob?.cancel()
        searchJob = app.scope.launch { delay(300); renderProducts() }
    }

    /**
     * The button whose id equals groupFilter is contained, all others outlined.
     */
    private fun restyleGroupButtons(groupButtons: List<Pair<Int?, Button>>) {
        groupButtons.forEach { (id, b) ->
            b.styleClass.setAll("button", if (groupFilter == id) "btn-contained" else "btn-outlined")
        }
    }

    /**
     * Both buttons are reset before the active one gets its marker class.
     */
    private fun restyleToggle(gridButton: Button, listButton: Button) {
        gridButton.styleClass.setAll("view-toggle", "material-icon")
        listButton.styleClass.setAll("view-toggle", "material-icon")
        (if (listView) listButton else gridButton).styleClass += "view-toggle-active"
    }

    /**
     * The choice is persisted, the scroll content swapped and the newly shown pane refilled.
     */
    private fun setView(gridButton: Button, listButton: Button, list: Boolean) {
        listView = list
        ConfigStore.posListView = list
        restyleToggle(gridButton, listButton)
        productScroll.content = if (list) listPane else gridPane
        renderProducts()
    }

    /**
     * Filters by the clicked group (null is all) and redraws.
     */
    private fun onGroupClicked(id: Int?, groupButtons: List<Pair<Int?, Button>>) {
        groupFilter = id
        restyleGroupButtons(groupButtons)
        renderProducts()
    }

    /**
     * Card click handler; rows call pickProduct directly.
     */
    private fun onProductClicked(p: PosProduct) { pickProduct(p) }

    /**
     * The change-customer button opens the RUC search dialog.
     */
    private fun onCartPanelClientClicked() = showClienteDialog()

    /**
     * Cobrar only moves to the payment tab.
     */
    private fun onCartPanelItemsClicked() = selectTab(1)

    /**
     * The whole sale is cleared only after the PIN dialog accepts.
     */
    private fun onCartPanelCancelClicked() {
        PinDialog.show(app, I["pos.cancelar.title"]) { cancelSale() }
    }

    /**
     * Removes by variant id after PIN approval; since lines are unique per variant this removes
     * just this line.
     */
    private fun removeCartLine(line: CartLine) {
        PinDialog.show(app, I["pos.quitar.title"]) {
            cart.removeIf { it.variant.id == line.variant.id }
            refreshCart()
        }
    }

    /**
     * Runs the quantity change passed by stepButton.
     */
    private fun pressStep(action: () -> Unit) { action() }

    /**
     * Choosing a currency also switches back to cash.
     */
    private fun selectCurrency(c: PayCurrency) {
        payMethod = "cash"; payCurrency = c.code; restylePayButtons(); refreshConversion()
    }

    /**
     * The currency choice is kept and comes back when cash is selected again.
     */
    private fun selectCard() { payMethod = "card"; restylePayButtons(); refreshConversion() }

    /**
     * Converts the remaining guaraníes to the active currency: zero decimals at the base rate, two
     * otherwise, rounded half up. Example: remaining 7300000 minor (73000.00 Gs) at rate 7300
     * gives "10.00".
     */
    private fun fillRemaining() {
        val rate = activeRateMinor()
        val remaining = BigDecimal.valueOf(remainingMinor()).movePointLeft(2)
            .divide(BigDecimal.valueOf(rate).movePointLeft(Money.RATE_DECIMALS),
                if (rate == SaleMath.RATE_SCALE) 0 else 2, RoundingMode.HALF_UP)
        // Only fills the field; the payment is added by AGREGAR or Enter.
        payAmountField.text = remaining.toPlainString()
    }

    /**
     * AGREGAR and Enter in the field both land here.
     */
    private fun onAddPaymentClicked() = addPayment()

    /**
     * Keeps the conversion line in step with the typed amount.
     */
    private fun onPayAmountChanged() = refreshConversion()

    /**
     * Card amounts are always prefixed "Gs.". For cash, first() throws if payCurrency is not among
     * the cached currencies.
     */
    private fun refreshPrefix(amountPrefix: Label) {
        // Card amounts always show "Gs.", cash the selected currency's symbol.
        amountPrefix.text = if (payMethod == "card") "Gs." else
            currencies.first { it.code == payCurrency }.symbol
    }

    /**
     * Back keeps payments and the amount field as they are.
     */
    private fun onBackClicked() = selectTab(0)

    /**
     * Shared by the button, F4 and Enter.
     */
    private fun onConfirmClicked() = confirmSale()

    /**
     * If the dialog releases credit, it is enabled locally for the customer id the dialog returns.
     */
    private fun onCreditRequested(c: CustomerVM) {
        CreditAuthDialog.show(app, c.id, c.name) { released ->
            enableLocalCredit(released.id)
        }
    }

    /**
     * Matching is by identity, so another payment with equal values stays. Card payments need a
     * PIN first; cash goes at once.
     */
    private fun removePayment(p: Payment) {
        val remove = { payments.removeAll { it === p }; refreshPayments() }
        if (p.method == "card") {
            PinDialog.show(app, I["pos.cobro.anular.title"]) { remove() }
        } else remove()
    }

    /**
     * Adds one unit of the chosen variant and closes the picker.
     */
    private fun pickVariant(p: PosProduct, v: VariantDto, handle: ModalHost.Handle) {
        addToCart(p, v, 1); handle.close()
    }

    /**
     * Example: 150 cm shows "1.5" metres and 200 cm shows "2"; the price is priceMinor*cm/100.
     * Empty text counts as 0, and under 10 cm agregar is disabled.
     */
    private fun refreshCmPreview(
        field: TextField,
        preview: Label,
        p: PosProduct,
        agregar: Button,
    ) {
        val cm = field.text.toIntOrNull() ?: 0
        val meters = "%s".format(cm / 100.0).removeSuffix(".0")
        preview.text = I.get("pos.cm.preview", cm, meters, Money.gs(p.priceMinor * cm / 100))
        agregar.isDisable = cm < 10
    }

    /**
     * Adds the typed centimetres as the cart quantity; empty text adds nothing and the dialog
     * stays open.
     */
    private fun confirmCm(
        p: PosProduct,
        variant: VariantDto,
        field: TextField,
        handle: ModalHost.Handle,
    ) {
        field.text.toIntOrNull()?.let { addToCart(p, variant, it); handle.close() }
    }

    /**
     * Cancel closes without adding anything.
     */
    private fun closeCmDialog(handle: ModalHost.Handle) { handle.close() }

    /**
     * Removes every character other than digits, dots and commas; the listener fires again on the
     * cleaned text, which then passes unchanged.
     */
    private fun filterAmountField(field: TextField, newText: String) {
        if (!newText.matches(Regex("[\\d.,]*")))
            field.text = newText.replace(Regex("[^\\d.,]"), "")
    }

    /** Loads a product image through the image cache into [box]; without an image the
     *  placeholder stays. */
    private suspend fun loadProductImage(path: String, box: StackPane) {
        // A null image from the cache leaves the placeholder.
        val img = ImageCache.load(app.api, path) ?: return
        box.children.setAll(ImageView(img).apply {
            fitWidth = 188.0; fitHeight = 96.0; isPreserveRatio = true
        })
    }

    /** The open [ModalHost] panel (style class `dialog-panel`), or null when no dialog shows. */
    private fun dialogActive(): Node? = scanField.scene?.lookup(".dialog-panel")

    /** F3: the cached exchange rates, one line per foreign currency (Gs. per unit). */
    private fun openExchangeRates() {
        // Skips PYG; rateMinor/100 turns the four-decimal rate into guaraní minor units, so a rate
        // of 7300 shows 7,300 Gs per unit.
        val rows = VBox(8.0).apply {
            currencies.filter { it.code != "PYG" }.forEach { c ->
                children += Label("${c.code}  ${c.symbol} 1 = ${Money.gs(c.rateMinor / 100)}").apply { styleClass += "body2" }
            }
        }
        // Plain content with no footer buttons.
        app.modal.show(I.get("pos.tasas.title"), rows)
    }
}
