package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import java.math.BigDecimal
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

class PosScreen(private val app: App, private val modals: ModalHost) {

    private var customer: CustomerVM? = null
    private var customers: List<CustomerVM> = emptyList()

    private val scanField = TextField().apply { promptText = I.get("pos.scan.prompt") }

    /** Opens a small modal asking how many units/kg of a weighted product. */
    private fun showAmountDialog(product: PosProduct, variant: VariantDto?) {
        val shortName = variant?.let { product.name + " · " + it.name } ?: product.name
        // The buttons close the dialog through this handle, which is only assigned after
        // modals.show returns; refresh() and the listeners never touch it before then.
        lateinit var handle: ModalHost.Handle

        // Typed amount in hundredths: 50.00 -> 5000; unparsable text counts as zero.
        fun hundredths(field: TextField): Int {
            // Comma is turned into a dot so "2,5" and "2.5" both read as two and a half; text that
            // still fails to parse counts as zero, which keeps the add button disabled.
            val n = field.text.replace(",", ".").toBigDecimalOrNull() ?: BigDecimal.ZERO
            // Digits past the second decimal are dropped, not rounded: "1.239" becomes 123.
            // Negative input gives a negative count, which the q <= 0 checks reject.
            return n.movePointRight(2).toInt()
        }

        val hint = Ui.muted(I.get("pos.qty.hint.zero"), "body2").apply { isWrapText = true }

        val field = TextField("").apply {
            promptText = "0.00"; maxWidth = Double.MAX_VALUE
        }
        val preview = Label()
        val agregar = Ui.contained(I.get("pos.qty.add"))
        agregar.maxWidth = Double.MAX_VALUE; agregar.isDisable = true

        fun refresh() {
            val q = hundredths(field)
            // The price is scaled by the amount in hundredths, so 2.50 units of a 10000 product
            // shows 10000 * 250 / 100 = 25000; integer division drops any remainder.
            preview.text = I.get("pos.qty.preview", fmtAmount(q), shortName, Money.gs(product.priceMinor * q / 100))
            agregar.isDisable = q <= 0
        }
        field.textProperty().addListener { _, _, _ -> refresh() }
        agregar.setOnAction {
            val q = hundredths(field)
            // The button is disabled when the amount is zero, but the amount is checked again here
            // before anything is added to the cart.
            if (q > 0) {
                addToCart(product, variant, q); handle.close()
            }
        }
        refresh()

        val cancel = Ui.outlined(I.get("common.cancel")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { handle.close() }
        }

        handle = modals.show(I.get("pos.qty.title"), VBox(8.0, hint, field, preview, agregar, cancel))
    }

    // ——— Customer picker ———

    private fun showClienteDialog() {
        lateinit var handle: ModalHost.Handle

        /** Sets the sale's customer ("Sin nombre" resets to Consumidor Final). */
        fun pick(c: CustomerVM?) {
            customer = c
            // The credit choice is cleared before the refreshes below, so the credit box and pay
            // totals are rebuilt for the newly picked customer.
            clearCreditRequest()           // Credit applies to a specific customer: switching resets the default choice
            refreshClient(); refreshCreditBox(); refreshPayTotals()
            handle.close(); scanField.requestFocus()
        }

        // Matching ignores punctuation and case, so a document typed with or without dashes or
        // dots finds the same customer.
        fun normalized(doc: String) = doc.filter { it.isLetterOrDigit() }.lowercase()

        val ruc = TextField().apply { promptText = I.get("pos.cliente.ruc") }
        val name = TextField().apply { promptText = I.get("pos.cliente.name") }
        val phone = TextField().apply { promptText = I.get("pos.cliente.phone") }
        val email = TextField().apply { promptText = I.get("pos.cliente.email") }

        val crear = Ui.contained(I.get("pos.cliente.create")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction {
                // A blank name creates nothing; the other fields may stay empty.
                if (name.text.isBlank()) return@setOnAction
                // The button stays disabled while the request runs, so a double click cannot
                // create the same customer twice; on failure it is enabled again for a retry.
                isDisable = true
                app.scope.launch {
                    val created = createCustomer(name.text, ruc.text, phone.text, email.text)
                    if (created == null) {
                        isDisable = false
                        return@launch
                    }
                    // The new customer is appended to the local list, so later searches in this
                    // screen find it without reloading the catalog.
                    customers = customers + created
                    pick(created)
                }
            }
        }

        // Form for a new customer, shown only when the typed RUC matches nobody
        val form = VBox(8.0, name, phone, email, crear)
        val resultBox = VBox(6.0)

        /** Matches the customer catalog **starting with** the typed RUC. */
        fun refreshResults() {
            val q = normalized(ruc.text)
            // An empty query matches nobody, so the hint shows and the full catalog is never
            // listed; customers without a document are never matched.
            val matches = if (q.isEmpty()) emptyList() else customers.filter { c ->
                c.docRaw?.let { normalized(it).startsWith(q) } ?: false
            }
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
        ruc.textProperty().addListener { _, _, _ -> refreshResults() }

        val unnamed = Ui.outlined(I.get("pos.cliente.sinNombre")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { pick(null) }
        }

        refreshResults()
        handle = modals.show(I.get("pos.cliente.title"), VBox(8.0, ruc, resultBox, form, unnamed))
    }

    // ——— Invoice ———

    private fun showInvoiceDialog(invoice: InvoicePreviewDto) {
        lateinit var handle: ModalHost.Handle

        val print = Ui.outlined(I.get("pos.invoice.print")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction { PrintService.printInvoice(app, invoice) }
        }
        val done = Ui.contained(I.get("pos.invoice.done")).apply {
            maxWidth = Double.MAX_VALUE
            setOnAction {
                handle.close()
                // The sale is reset only when the cashier confirms, so the invoice can be printed
                // several times first.
                resetSale()
            }
        }

        handle = modals.show(I.get("pos.invoice.title"), VBox(8.0, print, done))
    }
}
