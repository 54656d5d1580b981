package com.selrenor.pos.ui.pos

import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Flags
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import javafx.event.ActionEvent
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

// Builds the payment (cobro) panel and keeps its cash/credit mode and its buttons in sync.
internal class PosScreen(
    private val currencies: List<PayCurrency>
) {
    // ---- payment state --------------------------------------------------------------------------
    private var condition = "cash"
    private val payments = mutableListOf<Payment>()

    // ---- cobro (payment) view --------------------------------------------------------------------
    private val cobroHeader = Label().apply { styleClass.addAll("h3", "xbold") }
    private val cobroTitle = Label().apply { styleClass += "eyebrow" }
    private val paymentsBox = VBox(8.0)                            // registered payments
    private val payTotalsBox = VBox(4.0)
    private val confirmarButton = Button().apply { styleClass.addAll("button", "btn-primary", "btn-block") }
    private val payAmountField = TextField().apply { styleClass += "field-lg" }
    private val conversionLabel = Label().apply { styleClass.addAll("muted", "small") }
    private var currencyButtons = mapOf<String, Button>()
    private lateinit var cardButton: Button
    private val creditBox = VBox(12.0)                             // shown in credit mode
    private lateinit var contadoButton: Button
    private lateinit var creditoButton: Button
    private lateinit var paymentSection: VBox                      // adder + payments, hidden on credit

    // ---- cobro (payment view) ---------------------------------------------------------------------
    private fun buildCobro(): Node {
        // One button per currency, plus the card button.
        val currencyRow = FlowPane(8.0, 8.0).apply {
            val btns = mutableMapOf<String, Button>()
            currencies.forEach { c ->
                val b = Button(c.code).apply {
                    graphic = Flags.view(c.flag, 20.0); graphicTextGap = 8.0
                    setOnAction { registerPayment(c.code, payAmountField.focusedText()) }
                }
                children += b
                btns[c.code] = b
            }
            // Assigned before the card button and restylePayButtons, so that call and later
            // listeners see the full currency map.
            currencyButtons = btns
            cardButton = Button(I.get("pos.cobro.tarjeta")).apply {
                graphic = Icons.label("\ue870", 16.0); graphicTextGap = 8.0
                tooltip = Tooltip(I.get("pos.cobro.tarjeta.tooltip"))
                setOnAction { requestCharge(payAmountField.focusedText()) }
            }
            children += cardButton
            // Runs inside the apply block after cardButton is set, so restyling can reach both the
            // currency buttons and the card button.
            restylePayButtons()
        }

        // Amount input row: "Gs." prefix + amount field + EXACTO / AGREGAR.
        val amountPrefix = Label("Gs.")

        // Keeps the amount prefix in line with the currently selected payment option.
        fun refreshPrefix() {
            amountPrefix.text = prefixFor(selectedCurrency())
        }

        val amountRow = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            payAmountField.setPrefWidth(200.0)
            children += HBox(8.0, amountPrefix, payAmountField).apply { alignment = Pos.CENTER_LEFT }
            children += Ui.outlined(I.get("pos.cobro.exacto")).apply {
                // Fills the field with the sale total as plain text; the payment is only
                // registered on AGREGAR, Enter or a currency button.
                setOnAction { payAmountField.text = plainAmount(total) }
            }
            children += Ui.contained(I.get("pos.cobro.agregar")).apply {
                setOnAction { registerPayment(selectedCurrency(), payAmountField.focusedText()) }
            }
        }
        // Enter in the field registers a payment in the selected currency, the same as AGREGAR.
        payAmountField.setOnAction { registerPayment(selectedCurrency(), payAmountField.focusedText()) }
        payAmountField.textProperty().addListener { _, _, _ -> updateConversion() }
        // Refreshing on focus change as well keeps the prefix right when focus moves without a
        // button press.
        payAmountField.focusedProperty().addListener { _, _, _ -> refreshPrefix() }
        // Added with addEventHandler rather than setOnAction so the prefix refresh runs alongside
        // each button's own payment handler instead of replacing it.
        currencyButtons.values.forEach { it.addEventHandler(ActionEvent.ACTION) { refreshPrefix() } }
        cardButton.addEventHandler(ActionEvent.ACTION) { refreshPrefix() }
        refreshPrefix()

        // Mode switch between cash and credit; drives the title and which lower panel is shown.
        contadoButton = Button(I.get("pos.cobro.tipo.contado")).apply { setOnAction { setCondition("cash") } }
        creditoButton = Button(I.get("pos.cobro.tipo.credito")).apply { setOnAction { setCondition("credit") } }

        paymentSection = VBox(20.0,
            VBox(8.0,
                Ui.muted(I.get("pos.cobro.agregar.label"), "body2"),
                currencyRow, amountRow, conversionLabel),
            VBox(8.0, Ui.muted(I.get("pos.cobro.pagos"), "body2"), paymentsBox),
            payTotalsBox)

        // Must run after contadoButton, creditoButton and paymentSection are assigned, since
        // refreshCobroMode touches all three lateinit fields; calling it earlier throws
        // UninitializedPropertyAccessException.
        refreshCobroMode()

        return VBox(20.0).apply {
            // Keeps the panel at most 520 px wide however wide the parent is.
            maxWidth = 520.0
            children += VBox(4.0, cobroTitle, cobroHeader)
            children += VBox(8.0, Ui.muted(I.get("pos.cobro.tipo"), "body2"), HBox(8.0, contadoButton, creditoButton))
            children += creditBox
            children += paymentSection
            children += HBox(12.0).apply {
                children += Ui.outlined(I.get("pos.cobro.volver")).apply { setOnAction { showPos() } }
                children += confirmarButton.apply { setOnAction { confirmCobro() } }
            }
        }
    }

    private fun setCondition(value: String) {
        // Selecting the mode already active does nothing, so a repeated click never clears
        // payments or the credit request.
        if (condition == value) return
        condition = value
        if (value == "credit") {
            // Entering credit mode drops any payments already registered, and refreshPayments
            // redraws the emptied list.
            payments.clear()
            refreshPayments()
        } else {
            // Leaving credit mode discards the pending credit request instead of keeping it behind
            // the hidden credit box.
            clearCreditRequest()
        }
        // Called on every real change so title, button styles and visible section follow the new
        // condition.
        refreshCobroMode()
    }

    /** Reflect [condition] in the title, the mode buttons, and which body section is visible. */
    private fun refreshCobroMode() {
        val credit = condition == "credit"
        cobroTitle.text = I.get(if (credit) "pos.cobro.title.credito" else "pos.cobro.title").uppercase()
        contadoButton.styleClass.setAll("button", if (credit) "btn-outlined" else "btn-contained")
        creditoButton.styleClass.setAll("button", if (credit) "btn-contained" else "btn-outlined")
        // isManaged is set with isVisible so the hidden section also gives up its layout space.
        paymentSection.isVisible = !credit; paymentSection.isManaged = !credit
        // Always the opposite of paymentSection, so exactly one of the two lower panels is shown.
        creditBox.isVisible = credit; creditBox.isManaged = credit
        refreshCreditBox()
        refreshPayTotals()
    }
}
