package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.CreditRequestCreate
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PosScreen(internal val app: App) {
    // ── Estado ──
    private val currencies = AppConfig.PAY_CURRENCIES

    private var payMethod = "cash"
    private var payCurrency = "PYG"

    internal var customers = listOf<CustomerVM>()
    internal var customer: CustomerVM? = null
    /**
     * Holds the tracked request's id and last known status; null means no request is being
     * tracked.
     */
    internal var condition = "cash"; internal var creditRequest: Pair<Int, String>? = null // id,status
    private var pollJob: kotlinx.coroutines.Job? = null

    private val payments = mutableListOf<Payment>()

    private val cobroHeader = Label().apply { style = "-fx-font-size: 13px;" }
    private val creditBox = VBox(0.0)
    private val payAmountField = TextField().apply { promptText = I.get("pos.cobro.paygsPh"); style = Ui.CARD_STYLE; prefColumnCount = 10 }

    private val conversionLabel = Label().apply { style = "-fx-font-size: 12px;"; isWrapText = true; isVisible = false; isManaged = false }
    private var currencyButtons: Map<String, Button> = emptyMap()
    private lateinit var cardButton: Button

    internal fun refreshCreditBox() {
        // Leaving credit mode empties the box, so stale credit prompts never show under cash
        // sales.
        if (condition != "credit") { creditBox.children.clear(); return }
        val nodes = mutableListOf<Node>(Label(I.get("pos.credito.total", Money.gs(totalMinor()))).apply { styleClass += "body2"; isWrapText = true })
        val c = customer
        when {
            c == null -> {
                nodes += Label(I.get("pos.credito.sincliente")).apply { styleClass += "bold"; styleClass += "body2"; style = "-fx-text-fill: -accent;" }
                nodes += Ui.outlined(I.get("pos.credito.elegir")).apply { setOnAction { app.router.navigate(Routes.CUSTOMERS_NEW); app.toast.show(I.get("pos.credito.creanuevo")) } }
            }
            !c.creditEnabled -> {
                nodes += Label(I.get("pos.credito.sinflag", c.name)).apply { styleClass += "bold"; styleClass += "body2"; style = "-fx-text-fill: -accent;"; isWrapText = true }
                when (creditRequest?.second) {
                    "pending" -> nodes += HBox(8.0, Ui.tag(I.get("pos.credito.tag.pendiente"), "accent"), Ui.muted(I.get("pos.credito.pendiente"), "body2")).apply { alignment = Pos.CENTER_LEFT }
                    "declined" -> nodes += Ui.muted(I.get("pos.credito.rechazada"), "body2").apply { isWrapText = true }
                }
                // The request button is hidden only while a request is pending; after a decline it
                // shows again so the sale can be retried.
                nodes += HBox(8.0).apply { children += Ui.outlined(I.get("pos.credito.autorizar")).apply { setOnAction { app.toast.show(I.get("pos.credito.autorizar.hint")) } }; if (creditRequest?.second != "pending") children += Ui.outlined(I.get("pos.credito.solicitar")).apply { setOnAction { requestApproval() } } }
            }
            else -> nodes += HBox(8.0, Ui.tag(I.get("pos.credito.tag"), "accent"), Ui.muted(I.get("pos.credito.habilitado", c.name), "body2")).apply { alignment = Pos.CENTER_LEFT }
        }
        creditBox.children.setAll(nodes)
    }

    /** Venta a crédito: crear solicitud y arrancar el polling con su id. `alreadyEnabled`
     * habilita al instante; sin `id` NO arranca nada. */
    private fun requestApproval() { val c = customer ?: return; app.scope.launch {
        try { val r = app.api.createCreditRequest(CreditRequestCreate(c.id, Money.toDecimalString(totalMinor()))); when {
            // When the server reports credit already enabled, no request id is tracked and no
            // polling starts.
            r.alreadyEnabled -> enableLocalCredit(c.id)
            // Marks the request pending before refreshing, so the box hides the "request" button
            // and shows the pending tag instead.
            r.id != null -> { creditRequest = r.id to "pending"; app.toast.show(I.get("pos.credito.enviada")); startPolling(r.id); refreshCreditBox() }
        } } catch (e: Exception) { Log.error("pos", "requestApproval failed", e); app.toast.show(errorText(e)) }
    } }

    /**
     * Cancels any earlier poll first, so at most one request is watched at a time even if approval
     * is requested twice.
     */
    private fun startPolling(requestId: Int) { pollJob?.cancel()
        // selrenor.creditPollMs ajusta el intervalo de polling en ms (por defecto 4 s).
        val interval = System.getProperty("selrenor.creditPollMs")?.toLongOrNull() ?: 4000L
        // Polls every interval until the server reports a non-pending status; a failed poll is
        // logged and retried on the next tick, so network errors never stop the loop. The first
        // check waits one full interval after the request is created.
        pollJob = app.scope.launch { while (true) { delay(interval); try { val r = app.api.getCreditRequest(requestId); if (r.status != "pending") { pollJob?.cancel()
            when (r.status) { "approved" -> { creditRequest = null; enableLocalCredit(r.customer_id); app.toast.show(I.get("pos.credito.aprobada")) }
                "declined" -> { creditRequest = requestId to "declined"; refreshCreditBox(); app.toast.show(I.get("pos.credito.rechazada")) }
                "expired" -> { creditRequest = null; refreshCreditBox(); app.toast.show(I.get("pos.credito.expirada")) } } } } catch (e: Exception) { Log.error("pos", "getCreditRequest poll failed", e) } } }
    }

    /**
     * Updates both the customer list and the selected customer, since the credit box reads the
     * flag from the selected copy. It also stops any running poll.
     */
    internal fun enableLocalCredit(customerId: Int) { customers = customers.map { if (it.id == customerId) it.copy(creditEnabled = true) else it }
        if (customer?.id == customerId) customer = customer?.copy(creditEnabled = true); clearCreditRequest(); refreshCreditBox(); refreshPayTotals() }
    private fun clearCreditRequest() { pollJob?.cancel(); pollJob = null; creditRequest = null }

    // Tasa activa en minor (×10000): tarjeta cobra en PYG a tasa 1, efectivo usa la moneda elegida.
    private fun activeRateMinor(): Long = if (payMethod == "card") 10000L else currencies.first { it.code == payCurrency }.rateMinor
    private fun restylePayButtons() {
        currencies.forEach { c -> currencyButtons[c.code]?.styleClass?.setAll("button", if (payMethod == "cash" && payCurrency == c.code) "btn-contained" else "btn-outlined") }
        cardButton.styleClass.setAll("button", if (payMethod == "card") "btn-contained" else "btn-outlined")
    }
    private fun refreshConversion() { // conversión en vivo solo para efectivo+moneda extranjera con monto cargado
        val c = currencies.first { it.code == payCurrency }
        val raw = Ui.wireAmount(payAmountField.text)
        // PYG needs no conversion and card payments are always in PYG, so the label is hidden and
        // unmanaged to free its layout space.
        val show = payMethod == "cash" && payCurrency != "PYG" && payAmountField.text.isNotBlank()
        conversionLabel.isVisible = show; conversionLabel.isManaged = show
        // Unparseable input converts as 0 instead of throwing while the user types. The rate shown
        // is the integer part only, so 73500000 is shown as 7350.
        if (show) { val orig = runCatching { Money.parseScaled(raw) }.getOrDefault(0L); val gs = Money.convertToPyg(orig, c.rateMinor)
            conversionLabel.text = I.get("pos.cobro.conversion", c.symbol, payAmountField.text, Money.groupEsPy(c.rateMinor / 10000), Money.gs(gs)) }
    }

    private fun refreshCobroHeader() { val who = customer?.name ?: I.get("pos.cliente.consumidor"); cobroHeader.text = I.get("pos.cobro.subtitle", who, Money.gs(totalMinor())) }

    private fun addPayment() {
        val raw = Ui.wireAmount(payAmountField.text)
        val scaled = runCatching { Money.parseScaled(raw) }.getOrDefault(0L)
        // Zero, negative or unparseable amounts are ignored silently, with no toast.
        if (scaled <= 0) return
        val amountMinor = scaled; val rate = activeRateMinor()
        val currency = if (payMethod == "card") "PYG" else payCurrency
        val gs = Money.convertToPyg(amountMinor, rate)
        // La tarjeta no puede cobrar más que el saldo restante.
        if (payMethod == "card" && gs > remainingMinor()) { app.toast.show(I.get("pos.cobro.overpay")); return }
        // The PYG equivalent is stored with the payment, so later rate changes do not alter
        // amounts already entered.
        payments.add(Payment(payMethod, currency, amountMinor, gs)); payAmountField.clear(); refreshPayments()
    }
}
