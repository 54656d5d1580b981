/*
 * Builds the cobro (payment collection) panel of a JavaFX point-of-sale screen and switches it
 * between contado and crédito modes. buildCobro creates the currency buttons, card button, amount
 * row and condition toggle, and sends each event to a top-level handler that receives this screen.
 * The handlers, setCondition and refreshCobroMode share the payments list, the condition string
 * and the lateinit nodes. buildCobro must run before setCondition or refreshCobroMode, because
 * both read nodes that only buildCobro assigns.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Flags
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import java.util.Locale
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

class PosScreen(
    private val app: AppContext,
    private val onFinished: () -> Unit
) {
    /** Supported ISO 4217 currencies: Paraguayan guaraní first, US dollar second. */
    private val currencies = listOf(
        PayCurrency("PYG", "🇵🇾"),
        PayCurrency("USD", "🇺🇸")
    )

    /**
     * Payments entered in contado mode; setCondition empties the list when the sale switches to
     * crédito.
     */
    private val payments = mutableListOf<Payment>()
    /**
     * Only the exact value "credit" is tested, so refreshCobroMode treats any other value as
     * contado.
     */
    private var condition = "cash"            // "cash" | "credit"
    private val paymentsBox = VBox(8.0)
    private val cobroTitle = Label()
    private val cobroHeader = Label(I.get("pos.cobro.empty")).apply { styleClass.add("totals-card-title") }
    /**
     * Starts hidden and unmanaged, so it takes no layout space until refreshCobroMode turns
     * crédito mode on.
     */
    private val creditBox = VBox(8.0).apply { isVisible = false; isManaged = false }
    /**
     * These three are assigned in buildCobro; refreshCobroMode reads them, so calling it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var paymentSection: VBox
    private lateinit var contadoButton: Button
    private lateinit var creditoButton: Button
    private val payTotalsBox = VBox(8.0).apply {
        padding = Insets(16.0); styleClass.add("totals-card")
    }
    private val confirmarButton = Ui.contained(I.get("pos.cobro.confirmar")).apply {
        minWidth = 200.0; minHeight = 48.0; styleClass.add("confirm-button")
    }
    private val payAmountField = Ui.field("0,00").apply { id = "pay-amount" }
    private val conversionLabel = Label("≈ U\$ 0.00").apply { styleClass.add("muted") }
    /**
     * Stays empty until buildCobro replaces it with the map of currency code to button.
     */
    private var currencyButtons: Map<String, Button> = emptyMap()
    private lateinit var cardButton: Button

    private fun buildCobro(): Node {
        // One button per currency, keyed by its code.
        val currencyBar = FlowPane(8.0, 8.0)
        // Every button is added to the bar inside also, but the map keeps only the last button for
        // a repeated code.
        currencyButtons = currencies.associate { c ->
            c.code to Button(c.code).apply {
                graphic = Flags.view(c.flag, 20.0); graphicTextGap = 8.0
                setOnAction { onCurrencyButtonAction(this@PosScreen, c, it) }
            }.also { currencyBar.children.add(it) }
        }
        cardButton = Button(I.get("pos.cobro.tarjeta")).apply {
            graphic = Icons.label("\ue870", 16.0); graphicTextGap = 8.0
            tooltip = Tooltip(I.get("pos.cobro.tarjeta.tooltip"))
            setOnAction { onCardButtonAction(this@PosScreen, it) }
        }
        currencyBar.children.add(cardButton)
        // Called only once the currency map and cardButton both exist.
        restylePayButtons()

        val amountPrefix = Label("Gs.")
        val amountRow = HBox(12.0,
            HBox(8.0, amountPrefix, payAmountField.apply { prefWidth = 200.0 }).apply { alignment = Pos.CENTER_LEFT },
            Ui.outlined(I.get("pos.cobro.exacto")).apply {
                setOnAction { onExactAmountAction(this@PosScreen, it) }
            },
            Ui.contained(I.get("pos.cobro.agregar")).apply {
                setOnAction { onAddPaymentAction(this@PosScreen, it) }
            }
        ).apply { alignment = Pos.CENTER_LEFT }

        payAmountField.setOnAction { onPayAmountEnter(this, it) }
        payAmountField.textProperty().addListener { value, old, new -> onPayAmountChanged(this, value, old, new) }
        payAmountField.focusedProperty().addListener { value, old, focused ->
            onPayAmountFocusChanged(amountPrefix, this, value, old, focused)
        }
        // addEventHandler runs alongside the setOnAction handlers rather than replacing them, so
        // each currency or card click also updates the amount prefix.
        currencyButtons.values.forEach { button ->
            button.addEventHandler(ActionEvent.ACTION, AmountPrefixHandler(amountPrefix, this))
        }
        cardButton.addEventHandler(ActionEvent.ACTION, CardPrefixHandler(amountPrefix, this))
        // Brings the "Gs." placeholder text in line with the current selection before the panel is
        // first shown.
        refreshAmountPrefix(amountPrefix = amountPrefix, screen = this)

        // Payment condition: segmented contado/crédito buttons.
        contadoButton = Button(I.get("pos.cobro.tipo.contado")).apply { setOnAction { onContadoAction(this@PosScreen, it) } }
        creditoButton = Button(I.get("pos.cobro.tipo.credito")).apply { setOnAction { onCreditoAction(this@PosScreen, it) } }
        val conditionBar = HBox(8.0, contadoButton, creditoButton)

        paymentSection = VBox(20.0).apply {
            children.add(VBox(8.0, Ui.muted(I.get("pos.cobro.agregar.label"), "body2"), currencyBar, amountRow, conversionLabel))
            children.add(VBox(8.0, Ui.muted(I.get("pos.cobro.pagos"), "body2"), paymentsBox))
            children.add(payTotalsBox)
        }

        // Must follow the assignment of paymentSection, contadoButton and creditoButton, because
        // refreshCobroMode reads all three.
        refreshCobroMode()   // applies the contado/crédito title, buttons and sections

        return VBox(20.0).apply {
            maxWidth = 520.0
            children.add(VBox(4.0, cobroTitle, cobroHeader))
            children.add(VBox(8.0, Ui.muted(I.get("pos.cobro.tipo"), "body2"), conditionBar))
            children.add(creditBox)
            children.add(paymentSection)
            children.add(HBox(12.0, Ui.outlined(I.get("pos.cobro.volver")).apply {
                setOnAction { onBackAction(this@PosScreen, it) }
            }, confirmarButton.apply {
                setOnAction { onConfirmAction(this@PosScreen, it) }
            }))
        }
    }

    /**
     * Returning early when the value is unchanged means pressing crédito twice does not clear
     * payments a second time.
     */
    private fun setCondition(value: String) {
        if (condition == value) return
        condition = value
        if (value == "credit") {
            // Recorded payments do not apply to a credit sale, so the list is emptied and its view
            // redrawn before the mode switch.
            payments.clear(); refreshPayments()  // credit sale: no payments
        } else {
            clearCreditRequest()
        }
        refreshCobroMode()
    }

    /** Refreshes the whole cobro panel for the current contado/crédito mode. */
    private fun refreshCobroMode() {
        val credit = condition == "credit"
        // Locale.ROOT keeps the uppercased title independent of the default locale. For example,
        // "i" does not become a dotted capital under Turkish rules.
        cobroTitle.text = I.get(if (credit) "pos.cobro.title.credito" else "pos.cobro.title").uppercase(Locale.ROOT)
        // setAll replaces every style class, so the base "button" class is re-added along with
        // exactly one of the contained or outlined styles.
        contadoButton.styleClass.setAll("button", if (credit) "btn-outlined" else "btn-contained")
        creditoButton.styleClass.setAll("button", if (credit) "btn-contained" else "btn-outlined")
        // Setting isManaged to false with isVisible removes the section from layout, so the hidden
        // section leaves no gap.
        paymentSection.isVisible = !credit; paymentSection.isManaged = !credit
        creditBox.isVisible = credit; creditBox.isManaged = credit
        refreshCreditBox()
        refreshPayTotals()
    }

}
