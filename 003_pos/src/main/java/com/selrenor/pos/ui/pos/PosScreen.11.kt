/*
 * Runs the customer-lookup and invoice dialogs of the point-of-sale screen. Text typed in the RUC
 * field is normalized and prefix-matched against the cached customer list. The result area and the
 * new-customer form are switched to match the outcome. Choosing a result, or choosing no customer,
 * goes through one pick routine along with the dialog handle. The invoice handlers either print
 * the preview or close the dialog and then reset the sale.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.i18n.I
import com.selrenor.pos.printing.PrintService
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import kotlin.jvm.internal.Ref

class PosScreen(private val app: App) : Screen {
    private data class Line(val product: ProductVM, var qty: Int)
    private data class CustomerVM(val id: Int, val name: String, val doc: String, val docRaw: String?)
    private data class InvoiceVM(
        val invoiceId: Int,
        val number: String,
        val total: Double,
        val dateLabel: String,
        val statusKey: String,
        val raw: SaleDto
    )

    /**
     * Cached customers searched on every keystroke; an empty list means no query can match.
     */
    private var customers: List<CustomerVM> = emptyList()
    /**
     * Currently chosen customer; its id decides which result button is highlighted.
     */
    private var customer: CustomerVM? = null

    private fun showClienteDialogRefreshResults(
        ruc: TextField,
        screen: PosScreen,
        form: VBox,
        resultBox: VBox,
        handle: Ref.ObjectRef<ModalHost.Handle>
    ) {
        // The query and each stored document go through the same normalization, so a prefix
        // compare lines them up.
        val q = showClienteDialogNormalized(ruc.text)

        val matches = if (q.isEmpty()) emptyList()
        else screen.customers.filter {
            // Customers with no raw document are never offered as matches.
            val d = it.docRaw ?: return@filter false
            showClienteDialogNormalized(d).startsWith(q)
        }

        // The form appears only when a non-empty query finds nothing. For example, typing "99"
        // with no document starting "99" shows the form, while an empty field hides it.
        val shouldShowForm = q.isNotEmpty() && matches.isEmpty()
        form.isVisible = shouldShowForm
        form.isManaged = shouldShowForm

        val children = resultBox.children

        when {
            q.isEmpty() -> {
                children.setAll(
                    Ui.muted(I.get("pos.cliente.ruc.hint"), styleClass = "body2").apply {
                        isWrapText = true
                    }
                )
            }

            matches.isEmpty() -> {
                children.setAll(
                    Ui.muted(I.get("pos.cliente.notfound"), styleClass = "body2").apply {
                        isWrapText = true
                    }
                )
            }

            else -> {
                // At most six matches are offered as buttons
                children.setAll(
                    matches.take(6).map { cli ->
                        val isSelected = screen.customer?.id == cli.id
                        // The selected customer gets a contained button and every other match an
                        // outlined one.
                        val b = if (isSelected) {
                            Ui.contained("${cli.name} — ${cli.doc}")
                        } else {
                            Ui.outlined("${cli.name} — ${cli.doc}")
                        }

                        // Lets each button stretch to the full width of the result box.
                        b.maxWidth = Double.MAX_VALUE
                        b.setOnAction { showClienteDialogPick(screen, handle, cli) }
                        b
                    }
                )
            }
        }
    }

    /**
     * The observable, old and new values are ignored, and the field text is read again instead.
     */
    private fun showClienteDialogOnRucChanged(
        ruc: TextField,
        screen: PosScreen,
        form: VBox,
        resultBox: VBox,
        handle: Ref.ObjectRef<ModalHost.Handle>,
        value: ObservableValue<out String>?,
        oldText: String?,
        newText: String?
    ) {
        showClienteDialogRefreshResults(ruc, screen, form, resultBox, handle)
    }

    private fun showClienteDialogOnNoCustomer(
        screen: PosScreen,
        handle: Ref.ObjectRef<ModalHost.Handle>,
        event: ActionEvent
    ) {
        showClienteDialogPick(screen, handle, null)
    }

    private fun showInvoiceDialogOnPrint(screen: PosScreen, invoice: InvoicePreviewDto, event: ActionEvent) {
        PrintService.printInvoice(screen.app, invoice)
    }

    private fun showInvoiceDialogOnClose(
        handle: Ref.ObjectRef<ModalHost.Handle>,
        screen: PosScreen,
        event: ActionEvent
    ) {
        // Fails if the handle element was never set, before anything is closed.
        val h: ModalHost.Handle = handle.element
            ?: throw UninitializedPropertyAccessException("lateinit property handle has not been initialized")
        // The dialog is closed first, then the sale is reset.
        h.close()
        screen.resetSale()
    }

}
