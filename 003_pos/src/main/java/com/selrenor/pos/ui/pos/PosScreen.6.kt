/*
 * Builds the credit and payment part of the point-of-sale screen: it decides whether a sale on
 * credit may go ahead, asks the backend for credit approval and polls for the answer, and records
 * payments converted to guaranies. Payment currencies carry a rate scaled by SaleMath.RATE_SCALE,
 * and the guaraní entry's rate equals that scale. The mutable fields payMethod, payCurrency,
 * condition, customer, creditRequest and payments are shared state. Each refresh method reads that
 * state and rewrites its own label or box, so a refresh must be called after that state changes.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CreditRequestCreate
import com.selrenor.pos.api.PayMethodDto
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.SaleMath
import com.selrenor.pos.ui.components.Ui
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Point-of-sale screen: customer credit, payment collection and currency conversion to guaranies.
 */
class PosScreen(internal val app: App) {
    internal var products: List<ProductVM> = emptyList()
    internal var customers: List<CustomerVM> = emptyList()
    internal var payMethods: List<PayMethodDto> = emptyList()
    /**
     * Rates are held as whole units times RATE_SCALE; for example, USD is stored as 7800 ×
     * RATE_SCALE and is shown as a rate of 7800 once divided back.
     */
    private val currencies = listOf(
        PayCurrency("gs", "PYG", "₲", SaleMath.RATE_SCALE),
        PayCurrency("usd", "USD", "US$", 7800 * SaleMath.RATE_SCALE),
        PayCurrency("brl", "BRL", "R$", 1400 * SaleMath.RATE_SCALE),
        PayCurrency("ars", "ARS", "AR$", 8 * SaleMath.RATE_SCALE)
    )
    internal val cart = mutableListOf<CartItem>()
    private val payments = mutableListOf<Payment>()
    internal var customer: CustomerVM? = null
    private var payMethod = "cash"
    private var payCurrency = "gs"
    internal var condition = "contado"
    internal var installments = 1
    private var search = ""
    internal var error: String? = null

    /** Customer-credit approval flow: pending request id and its status. */
    internal var creditRequest: Pair<Int, String>? = null
    private var pollJob: Job? = null

    private val cobroHeader = Label()
    private val creditBox = VBox()
    private val payAmountField = TextField()
    private val conversionLabel = Label()
    private var currencyButtons: Map<String, Button> = emptyMap()

    private lateinit var cardButton: Button

    internal fun refreshCreditBox() {
        // Any condition other than "credit" empties the box, so credit controls only appear for
        // credit sales.
        if (condition != "credit") { creditBox.children.clear(); return }
        val status = mutableListOf<Node>()
        status += Label(I.get("pos.credito.total", Money.gs(totalMinor()))).apply {
            styleClass.add("body2"); isWrapText = true
        }
        // A local copy lets the null check smart-cast, because customer is a mutable property.
        val c = customer
        if (c == null) {
            status += Label(I.get("pos.credito.sincliente")).apply {
                styleClass.addAll("bold", "body2"); style = "-fx-text-fill: -accent;"
            }
            status += Ui.outlined(I.get("pos.credito.elegir")).apply {
                onAction = EventHandler { viewCustomer(true) }
            }
            creditBox.children.setAll(status); return
        }
        if (!c.creditEnabled) {
            status += Label(I.get("pos.credito.sinflag", c.name)).apply {
                styleClass.addAll("bold", "body2"); style = "-fx-text-fill: -accent;"; isWrapText = true
            }
            // Only "pending" and "declined" add a status line; null or any other status adds
            // nothing.
            when (creditRequest?.second) {
                "pending" -> status += HBox(8.0, Ui.tag(I.get("pos.credito.tag.pendiente"), "accent"),
                    Ui.muted(I.get("pos.credito.pendiente"), "body2")).apply { alignment = Pos.CENTER_LEFT }
                "declined" -> status += Ui.muted(I.get("pos.credito.rechazada"), "body2").apply { isWrapText = true }
            }
            val actions = HBox(8.0).apply {
                children += Ui.outlined(I.get("pos.credito.autorizar")).apply {
                    onAction = EventHandler {
                        // The authorise button switches to the Form.SUPER_USER form with a
                        // CreditApprove action for this customer and then calls screen.refresh().
                        f = Form.SUPER_USER
                        form = ""
                        superAction = SuperAction.CreditApprove(c.id)
                        screen.refresh()
                    }
                }
                // The request button is hidden while a request is pending, so a second request
                // cannot be sent for the same customer.
                if (creditRequest?.second != "pending") {
                    children += Ui.outlined(I.get("pos.credito.solicitar")).apply {
                        onAction = EventHandler { requestApproval() }
                    }
                }
            }
            status += actions
        } else {
            status += HBox(8.0,
                Ui.tag(I.get("pos.credito.tag"), "accent"),
                Ui.muted(I.get("pos.credito.habilitado", c.name), "body2")).apply { alignment = Pos.CENTER_LEFT }
        }
        creditBox.children.setAll(status)
    }

    /** Asks the backend to approve credit for the selected customer for the current total. */
    private fun requestApproval() {
        val c = customer ?: return
        // A success with alreadyEnabled set enables credit at once without polling. A success with
        // neither alreadyEnabled nor an id changes nothing.
        app.scope.launch {
            try {
                val r = app.api.createCreditRequest(CreditRequestCreate(c.id, Money.toDecimalString(totalMinor())))
                if (r.alreadyEnabled) {
                    enableLocalCredit(c.id)
                } else if (r.id != null) {
                    creditRequest = r.id to "pending"
                    app.toast.show(I.get("pos.credito.enviada"))
                    startPolling(r.id)
                    refreshCreditBox()
                }
            } catch (e: Exception) {
                Log.error("pos", "requestApproval failed", e); app.toast.show(errorText(e))
            }
        }
    }

    /**
     * Cancelling any earlier job first keeps at most one poll loop per screen.
     */
    private fun startPolling(requestId: Int) {
        pollJob?.cancel()
        // A missing or unparsable property falls back to 4000 ms; the delay runs before the first
        // check.
        val pollMs = System.getProperty("selrenor.creditPollMs")?.toLongOrNull() ?: 4000L
        pollJob = app.scope.launch {
            while (true) {
                kotlinx.coroutines.delay(pollMs)
                // A failed fetch logs the error and ends polling, and creditRequest keeps its last
                // value.
                val r = runCatching { app.api.getCreditRequest(requestId) }.getOrElse {
                    Log.error("pos", "pollCreditRequest failed", it); return@launch
                }
                // Any status other than the three handled here keeps the loop polling.
                if (r.status == "approved" || r.status == "already_enabled") {
                    creditRequest = requestId to "approved"
                    // enableLocalCredit also clears creditRequest, so the "approved" value set
                    // above does not stay.
                    enableLocalCredit(r.customerId)
                    app.toast.show(I.get("pos.credito.aprobada"))
                    return@launch
                }
                if (r.status == "declined") {
                    creditRequest = requestId to "declined"
                    refreshCreditBox()
                    app.toast.show(I.get("pos.credito.rechazada"))
                    return@launch
                }
            }
        }
    }

    /**
     * The selected customer is a separate copy, so both the list and the selection are updated to
     * keep them in agreement.
     */
    internal fun enableLocalCredit(customerId: Int) {
        customers = customers.map { if (it.id == customerId) it.copy(creditEnabled = true) else it }
        customer?.let { if (it.id == customerId) customer = it.copy(creditEnabled = true) }
        clearCreditRequest()
        refreshCreditBox()
        refreshPayTotals()
    }

    private fun clearCreditRequest() {
        pollJob?.cancel()
        pollJob = null
        creditRequest = null
    }

    /**
     * Card payments always use a 1:1 guaraní rate, whatever currency is selected.
     */
    private fun activeRateMinor(): Long =
        if (payMethod == "card") SaleMath.RATE_SCALE else currencies.first { it.code == payCurrency }.rateMinor

    /**
     * Currency buttons are only highlighted for cash payments. cardButton is lateinit and must be
     * assigned before this runs.
     */
    private fun restylePayButtons() {
        for (c in currencies) {
            currencyButtons[c.code]?.styleClass?.setAll(
                "button", if (payMethod == "cash" && payCurrency == c.code) "btn-contained" else "btn-outlined"
            )
        }
        cardButton.styleClass.setAll(
            "button", if (payMethod == "card") "btn-contained" else "btn-outlined"
        )
    }

    private fun refreshConversion() {
        val cur = currencies.first { it.code == payCurrency }
        val money = Ui.wireAmount(payAmountField.text)
        // The conversion is hidden for card payments, for guaraní cash and when the field is
        // blank. Turning off isManaged also removes its space from the layout.
        val show = payMethod == "cash" && payCurrency != "gs" && payAmountField.text.isNotBlank()
        conversionLabel.isVisible = show
        conversionLabel.isManaged = show
        if (show) {
            // Text that cannot be parsed converts as zero instead of throwing.
            val gsAmount = Money.convertToPyg(runCatching { Money.parseScaled(money) }.getOrDefault(0L), cur.rateMinor)
            val rateLabel = Money.groupEsPy(cur.rateMinor / SaleMath.RATE_SCALE)
            conversionLabel.text = I.get("pos.cobro.conversion", cur.symbol, payAmountField.text, rateLabel, Money.gs(gsAmount))
        }
    }

    private fun refreshCobroHeader() {
        cobroHeader.text = I.get("pos.cobro.subtitle", customer?.name ?: I.get("pos.cliente.consumidor"), Money.gs(totalMinor()))
    }

    /**
     * Stores the amount as entered (scaled) along with its guaraní equivalent, then clears the
     * field and redraws the payment list.
     */
    private fun addPayment() {
        val money = Ui.wireAmount(payAmountField.text)
        val scaled = runCatching { Money.parseScaled(money) }.getOrDefault(0L)
        // Zero, negative or unparsable amounts are ignored without any message.
        if (scaled <= 0) return
        val rateMinor = activeRateMinor()
        // Card payments are always recorded in PYG, because they use the 1:1 rate.
        val code = if (payMethod == "card") "PYG" else payCurrency
        val gsAmount = Money.convertToPyg(scaled, rateMinor)
        // A card payment may not exceed the amount still to be charged.
        if (payMethod == "card" && gsAmount > remainingMinor()) {
            app.toast.show(I.get("pos.cobro.overpay")); return
        }
        // Cash payments are not checked against the amount still owed, so they may exceed it.
        payments += Payment(payMethod, code, scaled, gsAmount)
        payAmountField.clear(); refreshPayments()
    }

    /**
     * Maps an exception to a translated message key. Exceptions that are not ApiException have a
     * null status and fall to the else branch. For example, a status of 503 gives "err.5xx", and a
     * ConnectException gives "err.offline".
     */
    internal fun errorText(e: Exception): String {
        val k: String = when ((e as? ApiException)?.status) {
            401 -> "err.401"
            403 -> "err.403"
            409 -> "err.409"
            404 -> "err.404"
            422 -> "err.422"
            in 500..599 -> "err.5xx"
            else -> if (e is java.net.ConnectException || e is java.net.UnknownHostException) "err.offline" else "err.generic"
        }
        return I[k]
    }

}
