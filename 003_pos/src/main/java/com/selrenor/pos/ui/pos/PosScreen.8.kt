/*
 * Drives the point-of-sale screen. It keeps the current sale's cart lines, payments, chosen
 * customer and payment condition as mutable state that its methods share. The customer dialog
 * pairs a RUC search field, whose every edit re-runs refreshClienteResults, with a hidden create
 * form and a final-consumer button, all tied to a modal handle. confirmSale turns the cart and
 * payments into a SaleRequest, sends it on the app scope, and shows either the returned invoice or
 * a toast. resetSale clears the shared state and redraws each part of the screen.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import java.math.BigDecimal
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PosScreen(private val app: App) {

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()
    private var customer: CustomerVM? = null
    /**
     * Payment condition sent with the sale. "credit" makes confirmSale send no payment lines, and
     * resetSale sets it back to "cash".
     */
    private var condition: String = "cash"

    /**
     * The doc label is the uppercased docType plus the number, or the localized no-document text
     * when docNumber is null. ruc is kept only when the number is not blank.
     */
    private fun CustomerDto.toVM() = CustomerVM(
        id = id,
        name = name,
        doc = docNumber?.let { "${docType.uppercase()} $it" } ?: I.get("pos.cliente.sindoc"),
        ruc = docNumber?.takeIf { it.isNotBlank() },
        creditEnabled = creditEnabled,
    )

    private val scanField = TextField()
    private val confirmarButton = Button(I.get("pos.confirmar"))

    /**
     * Customer dialog: RUC field with live results, a hidden create form,
     * and a button for the final consumer.
     */
    private fun showClienteDialog() {
        // The holder is filled only after app.modal.show returns, but the button callbacks built
        // before that read it through this shared reference.
        val handle = Ref.ObjectRef<ModalHost.Handle?>()
        val rucField = TextField().apply {
            promptText = I.get("pos.cliente.ruc.placeholder")
        }
        val rucResultBox = VBox(8.0)

        val nameField = TextField()
        val phoneField = TextField().apply { promptText = I.get("pos.cliente.telefono.placeholder") }
        val emailField = TextField()
        val crearButton = Ui.contained(I.get("pos.cliente.crear")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { onCrearClicked(nameField, this, rucField, phoneField, emailField, handle, it) }
        }

        // Starts both invisible and unmanaged, so it takes no layout space until something makes
        // it visible again.
        val crearForm = VBox(12.0,
            Ui.kicker(I.get("pos.cliente.nuevo")),
            VBox(4.0, Label(I.get("pos.cliente.nombre")).apply { styleClass.add("body2") }, nameField),
            HBox(12.0,
                VBox(4.0, Label(I.get("pos.cliente.telefono")).apply { styleClass.add("body2") }, phoneField).apply {
                    HBox.setHgrow(this, Priority.ALWAYS)
                },
                VBox(4.0, Label(I.get("pos.cliente.email")).apply { styleClass.add("body2") }, emailField).apply {
                    HBox.setHgrow(this, Priority.ALWAYS)
                },
            ),
            crearButton,
        ).apply { isVisible = false; isManaged = false }

        // Every edit to the RUC text rebuilds the results. The direct call right after fills the
        // box before the user types anything.
        rucField.textProperty().addListener { _, _, _ -> refreshClienteResults(rucField, crearForm, rucResultBox, handle) }
        refreshClienteResults(rucField, crearForm, rucResultBox, handle)

        // With no customer chosen, the final-consumer option is the current state, so it gets the
        // filled style; otherwise it is outlined.
        val clearButton = if (customer == null) {
            Ui.contained(I.get("pos.cliente.consumidor.btn"))
        } else {
            Ui.outlined(I.get("pos.cliente.consumidor.btn"))
        }.apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { onConsumidorClicked(handle, it) }
        }

        val content = VBox(16.0,
            VBox(4.0, Label(I.get("pos.cliente.ruc")).apply { styleClass.add("body2") }, rucField),
            rucResultBox,
            crearForm,
            clearButton,
        )

        // The trailing lambda hands focus back to scanField.
        handle.element = app.modal.show(
            I.get("pos.cliente.dialog"), content, width = 560.0,
        ) { scanField.requestFocus() }

        // Put the cursor in the RUC field once the dialog is up
        app.scope.launch { rucField.requestFocus() }
    }

    private fun confirmSale() {
        // Disabled before the request is sent, so a second click cannot submit the same sale while
        // the call is running.
        confirmarButton.isDisable = true
        val request = SaleRequest(
            customer?.id,
            condition,
            cart.map { line ->
                SaleLineRequest(
                    line.variant.id,
                    // Meter quantities are stored in hundredths
                    if (line.product.unit == "meter") {
                        // Turns the stored hundredths into meters. For example, qty 250 gives 2.50
                        // and is sent as "2.50", while qty 300 gives 3.00 and the regex trims it
                        // to "3".
                        val meters = BigDecimal.valueOf(line.qty).movePointLeft(2).setScale(2)
                        meters.toPlainString().replace(Regex("\\.00$"), "")
                    } else {
                        line.qty.toString()
                    },
                )
            },
            if (condition == "credit") {
                // Credit sales send no payment lines, even if payments still holds entries.
                emptyList()
            } else {
                payments.map {
                    // Payment amounts are held in minor units and turned into decimal strings by
                    // Money for the request.
                    SalePaymentRequest(it.method, it.currency, Money.toDecimalString(it.amountMinor))
                }
            },
        )
        app.scope.launch {
            try {
                val response = app.api.registerSale(request)
                showInvoiceDialog(response.invoice)
            } catch (e: Exception) {
                Log.error("pos", "confirmSale failed", e)
                app.toast.show(errorText(e))
            } finally {
                // Runs after both success and failure, so the pay totals are redrawn either way.
                refreshPayTotals()
            }
        }
    }

    /**
     * Clears the sale state first, then redraws each view from that empty state, then switches
     * back to the first tab.
     */
    private fun resetSale() {
        cart.clear()
        payments.clear()
        customer = null
        condition = "cash"
        clearCreditRequest()
        refreshCobroMode()
        refreshCart()
        refreshPayments()
        refreshClient()
        selectTab(0)
    }

}
