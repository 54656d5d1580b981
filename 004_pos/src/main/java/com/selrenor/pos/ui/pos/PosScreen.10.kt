package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.CreditAuthDialog
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.PinDialog
import com.selrenor.pos.ui.shell.AppShell
import java.math.BigDecimal
import java.math.RoundingMode
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Regex

class PosScreen(private val app: App) {

    private val shell = AppShell(app, "pos")
    private val currencies = app.loadThemeInfo().currencies

    // Cart state
    private val cart = mutableListOf<CartLine>()
    
    // Product grid state
    private val gridPane = TilePane(8.0, 8.0)
    private val listPane = VBox(4.0)
    private val productScroll = ScrollPane()
    private var listView = false

    // Scanner and search input fields
    private val scanField = javafx.scene.control.TextField()
    private val searchField = javafx.scene.control.TextField()
    private var groupFilter: Int? = null

    // Payment state
    private val payments = mutableListOf<Payment>()
    private var payMethod = "cash"   // "cash" | "card"
    private var payCurrency = "PYG"
    private val payAmountField = javafx.scene.control.TextField()

    /** Key filter installed on the scene this screen is mounted in; it is
     *  removed from the previous scene whenever the screen changes scene. */
    private var keyFilter: ((KeyEvent) -> Unit)? = null

    /**
     * Runs when the screen moves between scenes. The filter is detached from the old scene before
     * being attached to the new one, so shortcuts never fire twice. With no scene, the poll job is
     * cancelled so it stops once the screen is gone.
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
     * Every handled key is consumed, even when its action is skipped, such as F4 or F8 with an
     * empty cart. This keeps the focused control from also reacting to the key.
     */
    private fun onShortcutKey(e: KeyEvent) {
        when (e.code) {
            KeyCode.F2 -> {
                e.consume()
                scanField.requestFocus()
            }
            KeyCode.F3 -> {
                e.consume()
                selectTab(0)
                searchField.requestFocus()
            }
            KeyCode.F4 -> {
                e.consume()
                if (cart.isNotEmpty()) selectTab(1)
            }
            KeyCode.F6 -> {
                e.consume()
                showClienteDialog()
            }
            KeyCode.F8 -> {
                e.consume()
                if (cart.isNotEmpty())
                    PinDialog.show(app, I["pos.cancelar.title"]) { cancelSale() }
            }
            else -> {}
        }
    }

    private var searchJob: Job? = null
    /**
     * Debounces typing. Each change cancels the pending render, so the product list renders once,
     * 300 ms after the last keystroke.
     */
    private fun onSearchChanged() {
        searchJob?.cancel()
        searchJob = app.scope.launch { delay(300); renderProducts() }
    }

    private fun restyleGroupButtons(groupButtons: List<Pair<Int?, Button>>) {
        groupButtons.forEach { (id, b) ->
            b.styleClass.setAll("button", if (groupFilter == id) "btn-contained" else "btn-outlined")
        }
    }

    private fun restyleToggle(gridButton: Button, listButton: Button) {
        gridButton.styleClass.setAll("view-toggle", "material-icon")
        listButton.styleClass.setAll("view-toggle", "material-icon")
        (if (listView) listButton else gridButton).styleClass += "view-toggle-active"
    }

    /**
     * The chosen view is saved to ConfigStore before the scroll content is swapped and
     * re-rendered.
     */
    private fun setView(gridButton: Button, listButton: Button, list: Boolean) {
        listView = list
        ConfigStore.setPosListView(list)
        restyleToggle(gridButton, listButton)
        productScroll.content = if (list) listPane else gridPane
        renderProducts()
    }

    private fun onGroupClicked(id: Int?, groupButtons: List<Pair<Int?, Button>>) {
        groupFilter = id
        restyleGroupButtons(groupButtons)
        renderProducts()
    }

    private fun onProductClicked(p: PosProduct) { pickProduct(p) }

    private fun onCartPanelClientClicked() = showClienteDialog()

    private fun onCartPanelItemsClicked() = selectTab(1)

    private fun onCartPanelCancelClicked() {
        PinDialog.show(app, I["pos.cancelar.title"]) { cancelSale() }
    }

    /**
     * Asks for a PIN before removing. It removes every cart line with the same variant id, not
     * only this one instance.
     */
    private fun removeCartLine(line: CartLine) {
        PinDialog.show(app, I["pos.quitar.title"]) {
            cart.removeIf { it.variant.id == line.variant.id }
            refreshCart()
        }
    }

    private fun pressStep(action: () -> Unit) { action() }

    private var pollJob: kotlinx.coroutines.Job? = null

    private fun selectCurrency(c: PayCurrency) {
        payMethod = "cash"; payCurrency = c.code; restylePayButtons(); refreshConversion()
    }

    private fun selectCard() { payMethod = "card"; restylePayButtons(); refreshConversion() }

    /**
     * Converts the remaining balance into the selected currency. The remaining amount is in
     * hundredths and the rate is in ten-thousandths. A rate of exactly 10_000 means one to one, so
     * the result is rounded to whole units; any other rate keeps two decimals. For example, 150000
     * remaining at rate 10_000 gives "1500".
     */
    private fun fillRemaining() {
        val rate = activeRateMinor()
        val remaining = BigDecimal.valueOf(remainingMinor()).movePointLeft(2)
            .divide(BigDecimal.valueOf(rate).movePointLeft(4),
                if (rate == 10_000L) 0 else 2, RoundingMode.HALF_UP)
        payAmountField.text = remaining.toPlainString()
    }

    private fun onAddPaymentClicked() = addPayment()

    private fun onPayAmountChanged() = refreshConversion()

    /**
     * Card amounts are always prefixed "Gs.". For cash, first() throws if payCurrency is not among
     * the theme currencies.
     */
    private fun refreshPrefix(amountPrefix: Label) {
        amountPrefix.text = if (payMethod == "card") "Gs." else
            currencies.first { it.code == payCurrency }.symbol
    }

    private fun onSetCondition(value: String) { setCondition(value) }

    private fun onBackClicked() = selectTab(0)

    private fun onConfirmClicked() = confirmSale()

    private fun onCreditRequested(c: CustomerVM) {
        CreditAuthDialog.show(app, c.id, c.name) { released ->
            enableLocalCredit(released.id)
        }
    }

    private fun onApprovalRequested() = requestApproval()

    /**
     * Card payments need a PIN before they are removed; cash payments are removed at once. The
     * payment is matched by identity, so an equal but separate payment stays.
     */
    private fun removePayment(p: Payment) {
        val remove = { payments.removeAll { it === p }; refreshPayments() }
        if (p.method == "card") {
            PinDialog.show(app, I["pos.cobro.anular.title"]) { remove() }
        } else remove()
    }

    private fun pickVariant(p: PosProduct, v: VariantDto, handle: ModalHost.Handle) {
        addToCart(p, v, 1); handle.close()
    }

    /**
     * Keeps only digits. The text is rewritten only when something was removed, so no change event
     * fires otherwise.
     */
    private fun filterDigitsField(field: javafx.scene.control.TextField, s1: String) {
        val d = s1.filter { it.isDigit() }
        if (d != s1) field.text = d
    }

    private fun refreshCmPreview(
        field: javafx.scene.control.TextField,
        preview: Label,
        p: PosProduct,
        agregar: Button,
    ) {
        // Text that is empty or not a number counts as 0 cm. That leaves the add button disabled,
        // because anything under 10 cm is rejected.
        val cm = field.text.toIntOrNull() ?: 0
        // Centimetres shown as metres, with a trailing ".0" dropped: 250 shows "2.5" and 300 shows
        // "3".
        val meters = "%s".format(cm / 100.0).removeSuffix(".0")
        // The price is per metre, so the line price is priceMinor * cm / 100. Integer division
        // truncates any fraction of a minor unit.
        preview.text = I["pos.cm.preview", cm, meters, Money.gs(p.priceMinor * cm / 100)]
        agregar.isDisable = cm < 10
    }

    private fun confirmCm(
        p: PosProduct,
        variant: VariantDto,
        field: javafx.scene.control.TextField,
        handle: ModalHost.Handle,
    ) {
        // Only a value that parses as an integer adds to the cart and closes the dialog. Otherwise
        // the dialog stays open.
        field.text.toIntOrNull()?.let { addToCart(p, variant, it); handle.close() }
    }

    private fun closeCmDialog(handle: ModalHost.Handle) { handle.close() }

    /**
     * Strips every character except digits, '.' and ','. The field is rewritten only when the text
     * holds some other character.
     */
    private fun filterAmountField(field: javafx.scene.control.TextField, s1: String) {
        if (!s1.matches(Regex("[\\d.,]*")))
            field.text = s1.replace(Regex("[^\\d.,]"), "")
    }
}
