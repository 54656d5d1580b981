/*
 * Holds the state of a point-of-sale screen: the cart, the payments taken, the chosen customer,
 * and the active payment method and currency. The handlers here are thin. They update one of these
 * fields and then call the matching refresh or render methods, so the view is redrawn from the new
 * state. Cancelling the sale, removing a cart line and voiding a card payment run only after a
 * PinDialog succeeds. The product area switches between a tile grid and a vertical list, and that
 * choice is saved in ConfigStore.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.ui.components.CreditAuthDialog
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.PinDialog
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

class PosScreen(internal val app: App) {

    /**
     * The code and symbol of each entry are what onCashCurrencySelected and refreshAmountPrefix
     * read. PYG is the entry the card method's fixed "Gs." prefix matches.
     */
    private val currencies = listOf(
        PayCurrency("PYG", 1.0, "Gs.", 0),
        PayCurrency("USD", 7300.0, "$", 2),
        PayCurrency("BRL", 1350.0, "R$", 2),
        PayCurrency("ARS", 8.0, "$", 2),
    )

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()
    internal var customer: CustomerVM? = null

    private var payMethod = "cash"
    private var payCurrency = "PYG"

    private val gridPane = TilePane().apply {
        hgap = 12.0; vgap = 12.0
        padding = Insets(8.0)
        styleClass += "product-grid"
    }
    private val listPane = VBox().apply {
        padding = Insets(8.0)
        styleClass += "product-list"
    }
    private val productScroll = ScrollPane().apply { isFitToWidth = true; HBox.setHgrow(this, Priority.ALWAYS) }
    /**
     * Starts from the saved preference so the last grid or list choice survives a restart, and
     * setProductView writes it back.
     */
    private var listView: Boolean = ConfigStore.posListView

    private val scanField = TextField()
    // group selected as the filter
    private var groupFilter: Int? = null
    // Input where the user types the amount of the new payment.
    private val payAmountField = TextField().apply { styleClass += "pay-amount-input" }

    /**
     * setAll first drops every earlier style class, so only the button whose id equals groupFilter
     * ends up contained. When no filter is set, that is the button paired with null.
     */
    private fun restyleGroupButtons(groupButtons: List<Pair<Int?, Button>>) {
        groupButtons.forEach { (id, b) ->
            b.styleClass.setAll("button")
            b.styleClass.add(if (groupFilter == id) "btn-contained" else "btn-outlined")
        }
    }

    private fun onGroupSelected(id: Int?, groupButtons: List<Pair<Int?, Button>>) {
        groupFilter = id
        restyleGroupButtons(groupButtons)
        renderProducts()
    }

    private fun restyleViewToggle(gridButton: Button, listButton: Button) {
        gridButton.styleClass.setAll("view-toggle", "material-icon")
        listButton.styleClass.setAll("view-toggle", "material-icon")
        (if (listView) listButton else gridButton).styleClass.add("view-toggle-active")
    }

    /**
     * Persists the choice before swapping the scroll content, then re-renders so the newly shown
     * pane is filled.
     */
    private fun setProductView(gridButton: Button, listButton: Button, list: Boolean) {
        listView = list
        ConfigStore.setPosListView(list)
        restyleViewToggle(gridButton, listButton)
        productScroll.content = if (list) listPane else gridPane
        renderProducts()
    }

    private fun onGridViewSelected(gridButton: Button, listButton: Button) {
        setProductView(gridButton, listButton, false)
    }

    private fun onListViewSelected(gridButton: Button, listButton: Button) {
        setProductView(gridButton, listButton, true)
    }

    private fun onProductCardClicked(p: PosProduct) {
        pickProduct(p)
    }

    private fun onProductRowClicked(p: PosProduct) {
        pickProduct(p)
    }

    private fun onClientButtonClicked() {
        showClienteDialog()
    }

    private fun onChargeClicked() {
        selectTab(1)
    }

    private fun onCancelSaleClicked() {
        PinDialog.show(app, I.get("pos.cancelar.title")) {
            cancelSale()
        }
    }

    /**
     * removeIf matches on variant id, so every cart line with the same variant goes, not only the
     * one clicked.
     */
    private fun onRemoveLineClicked(line: CartLine) {
        PinDialog.show(app, I.get("pos.quitar.title")) {
            cart.removeIf { it.variant.id == line.variant.id }
            refreshCart()
        }
    }

    private fun onStepClicked(action: () -> Unit) {
        action()
    }

    private fun onCashCurrencySelected(c: PayCurrency) {
        payMethod = "cash"
        payCurrency = c.code
        restylePayButtons()
        refreshConversion()
    }

    /**
     * payCurrency is left as it was, so switching back to cash through onCashCurrencySelected sets
     * it again.
     */
    private fun onCardSelected() {
        payMethod = "card"
        restylePayButtons()
        refreshConversion()
    }

    // Converts the remaining balance to the active currency; a rate of 1.0000 means no decimals.
    private fun fillRemainingAmount() {
        // Both values are integers in minor units. Money is scaled by two decimals, so 14600000
        // becomes 146000.00, and a rate meaning 7300 then gives 20.00. A rate equal to RATE_SCALE
        // is rounded to whole units instead.
        val rate = activeRateMinor()
        val remaining = remainingMinor()
        val amount = BigDecimal.valueOf(remaining).movePointLeft(2)
            .divide(BigDecimal.valueOf(rate).movePointLeft(Money.RATE_DECIMALS), if (rate == SaleMath.RATE_SCALE) 0 else 2, RoundingMode.HALF_UP)
        payAmountField.text = amount.toPlainString()
    }

    private fun onAddPaymentClicked() {
        addPayment()
    }

    private fun onPayAmountSubmitted() {
        addPayment()
    }

    private fun onPayAmountChanged() {
        refreshConversion()
    }

    /**
     * Card amounts always show the guaraní prefix. For cash, first throws if payCurrency matches
     * no entry in currencies.
     */
    internal fun refreshAmountPrefix(amountPrefix: Label) {
        amountPrefix.text = if (payMethod == "card") {
            "Gs."
        } else {
            currencies.first { it.code == payCurrency }.symbol
        }
    }

    private fun onPayMethodChanged(amountPrefix: Label) {
        refreshAmountPrefix(amountPrefix)
    }

    private fun onCashConditionSelected() {
        setCondition("cash")
    }

    private fun onCreditConditionSelected() {
        setCondition("credit")
    }

    private fun onBackToCartClicked() {
        selectTab(0)
    }

    private fun onConfirmSaleClicked() {
        confirmSale()
    }

    private fun onCreditClientClicked() {
        showClienteDialog()
    }

    private fun onAuthorizeCreditClicked(c: CustomerVM) {
        CreditAuthDialog.show(app, c.id, c.name) { released: CustomerDto ->
            enableLocalCredit(released.id)
        }
    }

    private fun onRequestApprovalClicked() {
        requestApproval()
    }

    // Card payments need a PIN before they can be voided.
    private fun onRemovePaymentClicked(p: Payment, index: Int) {
        // The index is captured when the click happens, and removeAt uses it as given.
        val remove = {
            payments.removeAt(index)
            refreshPayments()
        }
        if (p.method == "card") {
            PinDialog.show(app, I.get("pos.cobro.anular.title")) {
                remove()
            }
        } else {
            remove()
        }
    }

    private fun onVariantPicked(p: PosProduct, v: VariantDto, handle: ModalHost.Handle) {
        addToCart(p, v, 1)
        handle.close()
    }

    /**
     * Assigning the filtered text fires the change again, but that second value is all digits, so
     * the check stops any further rewrite.
     */
    private fun keepDigitsOnly(field: TextField, newValue: String) {
        if (!newValue.all { it.isDigit() }) {
            field.text = newValue.filter { it.isDigit() }
        }
    }

    private fun refreshCmPreview(field: TextField, preview: Label, p: PosProduct, agregar: Button) {
        // Empty or non-numeric input counts as 0 cm. Because of the check below, that leaves the
        // add button disabled.
        val cm = field.text.toIntOrNull() ?: 0
        // 250 cm gives "2.5", and 100 cm gives "1.0", which is trimmed to "1".
        val meters = (cm / 100.0).toString().removeSuffix(".0")
        // The price uses integer division: a 5000 minor price at 250 cm gives 12500, and any
        // remainder is dropped.
        preview.text = I.get("pos.cm.preview", cm, meters, Money.gs(p.priceMinor * cm / 100))
        agregar.isDisable = cm < 10
    }

    private fun onCmFieldChanged(field: TextField, preview: Label, p: PosProduct, agregar: Button) {
        refreshCmPreview(field, preview, p, agregar)
    }

    private fun onCmAddClicked(p: PosProduct, variant: VariantDto, field: TextField, handle: ModalHost.Handle) {
        // Empty text returns without adding, and the dialog stays open.
        val qty = field.text.toIntOrNull() ?: return
        addToCart(p, variant, qty)
        handle.close()
    }

    private fun onCmCancelClicked(handle: ModalHost.Handle) {
        handle.close()
    }

    /**
     * A null customer clears the selection. The credit request is reset before the client, credit
     * and totals views refresh, so none of them shows a request from the previous customer.
     */
    internal fun pickCustomer(handle: ModalHost.Handle, c: CustomerVM?) {
        customer = c
        clearCreditRequest()
        refreshClient()
        refreshCreditBox()
        refreshPayTotals()
        handle.close()
        // Focus goes back to scanning so the next item can be read right after the dialog closes.
        scanField.requestFocus()
    }

    // Keeps only letters and digits, lower-cased, so documents compare regardless of formatting.
    private fun normalizedDocument(doc: String): String =
        doc.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)

    private fun onCreateCustomerClicked(
        name: TextField,
        button: Button,
        ruc: TextField,
        phone: TextField,
        email: TextField,
        handle: ModalHost.Handle,
    ) {
        // A blank name ends the call with the button still enabled.
        if (name.text.isBlank()) return
        // Disabling the button before launching keeps a second click from starting another
        // creation while the coroutine runs.
        button.isDisable = true
        app.scope.launch {
            createCustomer(name, ruc, phone, email, button, handle)
        }
    }

    /**
     * Picking from the results goes through the same path as any other selection, including
     * closing the dialog.
     */
    private fun onCustomerResultClicked(c: CustomerVM, handle: ModalHost.Handle) {
        pickCustomer(handle, c)
    }
}
