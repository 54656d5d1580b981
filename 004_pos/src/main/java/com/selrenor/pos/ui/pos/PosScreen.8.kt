package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiResult
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.api.SaleLineRequest
import com.selrenor.pos.api.SalePaymentRequest
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
import com.selrenor.pos.sales.Checkout
import com.selrenor.pos.sales.SalePusher
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import java.math.BigDecimal
import java.util.UUID
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

class PosScreen(private val app: App) {

    private var customers: List<CustomerVM> = emptyList()

    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()

    private var customer: CustomerVM? = null
    private var condition: String = "contado"

    private val scanField = TextField()
    private val confirmarButton = Button()

    private fun loadCustomers() {
        customers = Caches.customers().map { it.toVM() }
    }

    private fun CustomerDto.toVM(): CustomerVM {
        val doc = docNumber
        // A null document shows the no-document label, but a blank one still produces a "TYPE "
        // label while doc below becomes null.
        val docLabel = if (doc == null) I.get("pos.cliente.sindoc")
        else "${docType.uppercase()} $doc"
        return CustomerVM(id, name, docLabel, doc?.takeIf { it.isNotBlank() }, creditEnabled)
    }

    /** Opens the customer picker: search by RUC and pick an existing customer, create a new one,
     *  or fall back to the final consumer. */
    private fun showClienteDialog() {
        // Declared before the buttons so their handlers can close the dialog; it is only assigned
        // once the modal is shown, which happens before any click can run.
        var handle: ModalHost.Handle? = null
        val rucField = TextField().apply { promptText = I.get("pos.cliente.ruc.placeholder") }
        val resultsBox = VBox(8.0)

        val nameField = TextField()
        val phoneField = TextField().apply { promptText = I.get("pos.cliente.telefono.placeholder") }
        val emailField = TextField()

        val createForm = VBox(12.0).apply {
            children.add(Ui.kicker(I.get("pos.cliente.nuevo")))
            children.add(VBox(4.0, Label(I.get("pos.cliente.nombre")).apply { styleClass.add("body2") }, nameField))
            children.add(HBox(12.0,
                VBox(4.0, Label(I.get("pos.cliente.telefono")).apply { styleClass.add("body2") }, phoneField)
                    .also { HBox.setHgrow(it, Priority.ALWAYS) },
                VBox(4.0, Label(I.get("pos.cliente.email")).apply { styleClass.add("body2") }, emailField)
                    .also { HBox.setHgrow(it, Priority.ALWAYS) }
            ))
            children.add(Ui.contained(I.get("pos.cliente.crear")).apply {
                maxWidth = Double.MAX_VALUE
                setOnAction {
                    val name = nameField.text.trim()
                    if (name.isEmpty()) { app.toast.show(I.get("pos.cliente.crear.requierenombre")); return@setOnAction }
                    // Disabled before the request so a double click cannot create the customer
                    // twice; it is re-enabled only by reopening the dialog, so after an offline
                    // failure the button stays off.
                    isDisable = true
                    // A blank RUC is sent as null rather than an empty string.
                    val ruc = rucField.text.trim().takeIf { it.isNotEmpty() }
                    app.scope.launch {
                        when (app.api.createPosCustomer(name, ruc, phoneField.text.trim(), emailField.text.trim())) {
                            is ApiResult.Ok -> {
                                // The list is rebuilt from the cache, but the new customer is not
                                // selected; the dialog closes and the cashier still has to search
                                // for it.
                                customers = Caches.customers().map { it.toVM() }
                                handle?.close()
                            }
                            else -> app.toast.show(I.get("pos.cliente.crear.offline"))
                        }
                    }
                }
            })
            isVisible = false
            isManaged = false
        }

        fun refreshResults() {
            resultsBox.children.clear()
            val q = rucField.text.trim()
            if (q.isNotEmpty()) {
                // Only customers with a non-blank document can match; a customer without one never
                // shows up here and can only be chosen by creating it again.
                val matches = customers.filter { it.doc?.contains(q) == true }
                if (matches.isNotEmpty()) {
                    resultsBox.children.add(Ui.kicker(I.get("pos.cliente.seleccionar")))
                    matches.forEach { match ->
                        resultsBox.children.add(Ui.outlined(match.name).apply {
                            prefWidth = Double.MAX_VALUE
                            setOnAction {
                                customer = match
                                handle?.close()
                                scanField.requestFocus()
                            }
                        })
                    }
                    createForm.isVisible = false
                    createForm.isManaged = false
                    // With matches on screen the create form stays hidden, even if it was opened
                    // before the last keystroke.
                    return
                }
                resultsBox.children.add(Ui.kicker(I.get("pos.cliente.no_encontrado")))
                resultsBox.children.add(Ui.contained(I.get("pos.cliente.crear.btn")).apply {
                    prefWidth = Double.MAX_VALUE
                    setOnAction { createForm.isVisible = true; createForm.isManaged = true }
                })
            }
            // Reached on empty input and after the "not found" button is added, so every keystroke
            // hides the form until that button is pressed again.
            createForm.isVisible = false
            createForm.isManaged = false
        }

        rucField.textProperty().addListener { _, _, _ -> refreshResults() }
        refreshResults()

        // The final-consumer button is highlighted while no customer is selected.
        val consumidor = (if (customer == null) Ui.contained(I.get("pos.cliente.consumidor.btn"))
        else Ui.outlined(I.get("pos.cliente.consumidor.btn"))).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction {
                customer = null
                handle?.close()
                scanField.requestFocus()
            }
        }

        val container = VBox(16.0).apply {
            children.add(VBox(4.0,
                Label(I.get("pos.cliente.ruc")).apply { styleClass.add("body2") },
                rucField,
            ))
            children.add(resultsBox)
            children.add(createForm)
            children.add(consumidor)
        }

        handle = app.modal.show(
            title = I.get("pos.cliente.dialog"),
            content = container,
            width = 560.0,
            onClosed = { scanField.requestFocus() }
        )

        // Focus is requested from a coroutine so it runs after the modal has been shown and the
        // field is in the scene.
        app.scope.launch {
            rucField.requestFocus()
        }
    }

    // ---- checkout ----
    private fun confirmSale() {
        // Disabled before anything else so a second click cannot build a second sale with a new
        // uuid while this one is prepared.
        confirmarButton.isDisable = true
        // The same uuid goes into the sale request and the local checkout.
        val uuid = UUID.randomUUID().toString()
        val req = SaleRequest(
            customerId = customer?.id,
            condition = condition,
            lines = cart.map {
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
        // Totals are refreshed whether the sale is refused or ready.
        refreshPayTotals()
        when (r) {
            is Checkout.Result.Refused -> {
                app.toast.show(I.get(r.messageKey))
            }
            is Checkout.Result.Ready -> {
                showInvoiceDialog(r.invoice)
                // Push queued sales right away.
                app.scope.launch { SalePusher.drain(app.api) }
            }
        }
    }
}
