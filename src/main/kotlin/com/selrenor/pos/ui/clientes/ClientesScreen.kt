/*
 * Shows the customer list and lets the user create, edit and delete customers, with every change
 * queued in the outbox rather than sent directly. view() builds the page and calls reload(), which
 * copies the cached customers into `customers`. refreshList() then rebuilds the rows from that
 * snapshot, filtered by the search `query`. The editor and the delete dialog each serialize a
 * CustomerPayload, enqueue an upsert or delete, reload from the cache, close the modal and then
 * call app.drainOutbox(). The fields `customers` and `query` are the only state shared between
 * these steps, and every list redraw goes through refreshList().
 */
package com.selrenor.pos.ui.clientes

import com.selrenor.pos.App
import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.CustomerPayload
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.serialization.json.Json

/** CRUD of the customer portfolio. */
class ClientesScreen(private val app: App, private val shell: AppShell) {

    /**
     * Because explicitNulls is false, null properties are left out of the encoded payload. Unknown
     * keys are ignored when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The `value` strings are compared with CustomerDto.docType when the editor opens, and with
     * the literal "none" when saving. The first entry is the editor's default.
     */
    private val docTypes = listOf(
        DocTypeOption("none", I.get("cli.doctype.none")),
        DocTypeOption("ruc", I.get("cli.doctype.ruc")),
        DocTypeOption("ci", I.get("cli.doctype.ci")),
    )

    /**
     * A snapshot that only reload() replaces, so changes made elsewhere appear only after the next
     * reload.
     */
    private var customers: List<CustomerDto> = emptyList()
    private var query = ""

    /**
     * Both nodes are reused for the life of the screen; refreshList() replaces listBox's children
     * and rewrites countLabel's text.
     */
    private val listBox = VBox(8.0)
    private val countLabel = Ui.muted("", "body2")

    fun view(): Parent {
        // Runs before the layout is built, so listBox and countLabel are already filled when they
        // are added below.
        reload()
        val content = VBox(20.0).apply {
            maxWidth = 1080.0
            val action = Ui.iconButton(Icons.ADD, I.get("cli.nuevo"), "contained")
                .also { it.styleClass.add("new-action") }
            action.setOnAction { openEditor(null) }
            children.add(Ui.pageHeader(I.get("cli.eyebrow"), I.get("cli.title"), I.get("cli.subtitle"), action))
            children.add(filterBar())
            children.add(header())
            children.add(listBox)
        }
        return ScrollPane(content).apply { isFitToWidth = true }
    }

    private fun reload() {
        customers = Caches.customers()
        refreshList()
    }

    private fun filterBar(): Node {
        val search = TextField().apply {
            promptText = I.get("cli.buscar")
            minWidth = 320.0
            // Every keystroke stores the new text and rebuilds all rows at once.
            textProperty().addListener { _, _, v -> query = v; refreshList() }
        }
        return HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(search)
            children.add(Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) })
            children.add(countLabel)
        }
    }

    /**
     * Matching is a substring test: name and document number ignore case, but phone is compared as
     * typed. A query of spaces trims to empty and returns every customer. For example, " 0981 "
     * becomes "0981" and matches a phone of "0981-555".
     */
    private fun filtered(): List<CustomerDto> {
        val q = query.trim().lowercase()
        return customers.filter {
            q.isEmpty() || it.name.lowercase().contains(q) ||
                (it.docNumber ?: "").lowercase().contains(q) || (it.phone ?: "").contains(q)
        }
    }

    /**
     * The column widths 200, 140, 90 and 150 must match the col() calls in customerRow, or the
     * headers will not line up with the rows.
     */
    private fun header(): Node = HBox(12.0).apply {
        styleClass.add("bordered")
        padding = Insets(6.0, 12.0, 6.0, 12.0)
        alignment = Pos.CENTER_LEFT
        children.add(grow(Ui.kicker(I.get("cli.col.nombre"))))
        children.add(col(Ui.kicker(I.get("cli.col.documento")), 200.0))
        children.add(col(Ui.kicker(I.get("cli.col.telefono")), 140.0))
        children.add(col(Ui.kicker(I.get("cli.col.credito")), 90.0))
        children.add(col(Region(), 150.0))
    }

    private fun refreshList() {
        val rows = filtered()
        // Shows the filtered count against the total, for example 3 of 40 when the search narrows
        // the list.
        countLabel.text = I.get("cli.count", rows.size, customers.size)
        // With no matches, a single empty-state label replaces the rows, so the list never appears
        // as a blank area.
        listBox.children.setAll(
            if (rows.isEmpty()) listOf(Ui.muted(I.get("cli.vacio"), "body2").also { it.padding = Insets(24.0) })
            else rows.map { customerRow(it) },
        )
    }

    /**
     * A blank number shows the "none" label even when docType is set. Otherwise a docType of "ruc"
     * with number "123-4" renders as "RUC 123-4".
     */
    private fun docLabel(c: CustomerDto): String =
        if (c.docNumber.isNullOrBlank()) I.get("cli.doctype.none")
        else "${c.docType.uppercase()} ${c.docNumber}"

    private fun customerRow(c: CustomerDto): Node {
        val name = VBox(2.0).apply {
            val n = Label(c.name).apply { styleClass.addAll("bold", "body2"); isWrapText = true }
            children.add(n)
        }
        val edit = Ui.iconButton(Icons.EDIT, I.get("cli.editar")).apply {
            styleClass.add("edit-action")
            setOnAction { openEditor(c) }
        }
        val delete = Ui.iconButton(Icons.DELETE, I.get("cli.eliminar")).apply {
            styleClass.add("delete-action")
            setOnAction { confirmDelete(c) }
        }
        val credit: Node = if (c.creditEnabled) Ui.tag(I.get("cli.credito.si"), "accent")
        else Ui.muted(I.get("cli.credito.no"), "body2")

        return HBox(12.0).apply {
            styleClass.add("bordered")
            padding = Insets(8.0, 12.0, 8.0, 12.0)
            alignment = Pos.CENTER_LEFT
            children.add(grow(name))
            children.add(col(Ui.muted(docLabel(c), "body2"), 200.0))
            children.add(col(Ui.muted(c.phone ?: "—", "body2"), 140.0))
            children.add(col(credit, 90.0))
            children.add(col(HBox(4.0, edit, delete), 150.0))
        }
    }

    // ---- Create / edit customer ----
    private fun openEditor(customer: CustomerDto?) {
        val name = TextField(customer?.name ?: "").apply { promptText = I.get("cli.f.nombre.ph") }
        val docType = ComboBox<DocTypeOption>().apply {
            items.setAll(docTypes)
            converter = object : javafx.util.StringConverter<DocTypeOption>() {
                override fun toString(o: DocTypeOption?) = o?.label ?: ""
                override fun fromString(s: String?) = docTypes.firstOrNull { it.label == s }
            }
            // Falls back to the first option ("none") for a new customer or for a docType that
            // matches no option.
            selectionModel.select(docTypes.firstOrNull { it.value == customer?.docType } ?: docTypes.first())
            maxWidth = Double.MAX_VALUE
        }
        val docNumber = TextField(customer?.docNumber ?: "").apply { promptText = I.get("cli.f.docnumero.ph") }
        val phone = TextField(customer?.phone ?: "").apply { promptText = I.get("cli.f.telefono.ph") }
        val email = TextField(customer?.email ?: "").apply { promptText = I.get("cli.f.email.ph") }

        val form = VBox(16.0).apply {
            children.add(openEditorField(I.get("cli.f.nombre"), name))
            children.add(HBox(16.0,
                openEditorField(I.get("cli.f.doctype"), docType).also { HBox.setHgrow(it, Priority.ALWAYS) },
                openEditorField(I.get("cli.f.docnumero"), docNumber).also { HBox.setHgrow(it, Priority.ALWAYS) },
            ))
            children.add(HBox(16.0,
                openEditorField(I.get("cli.f.telefono"), phone).also { HBox.setHgrow(it, Priority.ALWAYS) },
                openEditorField(I.get("cli.f.email"), email).also { HBox.setHgrow(it, Priority.ALWAYS) },
            ))
        }

        val cancelBtn = Ui.outlined(I.get("common.cancel"))
        val saveBtn = Ui.contained(if (customer == null) I.get("cli.crear") else I.get("cli.guardar"))
        val handle = app.modal.show(
            if (customer == null) I.get("cli.dialog.nuevo") else I.get("cli.dialog.editar"),
            form, listOf(cancelBtn, saveBtn), maxWidth = 520.0,
        )
        cancelBtn.setOnAction { handle.close() }
        saveBtn.setOnAction {
            val number = docNumber.text.trim()
            // If a document was typed but the type is "none",
            // RUC (there is a hyphen) or cédula (no hyphen) is inferred.
            val chosenType = docType.selectionModel.selectedItem.value
            // An explicit type always wins, even with an empty number, and the check below then
            // rejects it. With "none" selected, "" stays none, "123-4" becomes ruc and "1234567"
            // becomes ci.
            val resolvedType = when {
                chosenType != "none" -> chosenType
                number.isEmpty() -> "none"
                number.contains("-") -> "ruc"
                else -> "ci"
            }
            val resolvedNumber = if (resolvedType == "none") "" else number
            val request = CreateCustomerRequest(
                name = name.text.trim(), docType = resolvedType, docNumber = resolvedNumber,
                phone = phone.text.trim(), email = email.text.trim(),
            )
            // The name is required, and any type other than none needs a number. On failure a
            // toast is shown and the dialog stays open for correction.
            if (request.name.isEmpty() || (resolvedType != "none" && resolvedNumber.isEmpty())) {
                app.toast.show(I.get("cli.error.datos"))
                return@setOnAction
            }
            submit(customer, request, handle)
        }
    }

    private fun submit(customer: CustomerDto?, request: CreateCustomerRequest, handle: ModalHost.Handle) {
        // Positive ids are sent as the server id; negative ones, negated, as the local id.
        val serverId = customer?.id?.takeIf { it > 0 }
        val localId = customer?.id?.takeIf { it < 0 }?.let { -it }
        Outbox.enqueueUpsert(
            "customer", serverId, localId, request.docNumber,
            json.encodeToString(CustomerPayload.serializer(), CustomerPayload(request)),
        )
        // The list is reloaded and the dialog closed before the outbox is drained, so the UI
        // updates even when the drain cannot reach the server.
        reload(); handle.close()
        // The offline flag takes priority, so while offline the user sees the pending-save message
        // instead of the created or updated message.
        app.toast.show(
            if (app.offline.get()) I.get("cli.guardado.pendiente")
            else if (customer == null) I.get("cli.creado", request.name) else I.get("cli.actualizado"),
        )
        app.drainOutbox()
    }

    private fun confirmDelete(customer: CustomerDto) {
        val cancelBtn = Ui.outlined(I.get("common.cancel"))
        val deleteBtn = Ui.contained(I.get("cli.eliminar"))
        val handle = app.modal.show(
            I.get("cli.dialog.eliminar"),
            Label(I.get("cli.eliminar.confirmar", customer.name)).apply { isWrapText = true },
            listOf(cancelBtn, deleteBtn),
        )
        cancelBtn.setOnAction { handle.close() }
        deleteBtn.setOnAction {
            // Uses the same id split as submit(): a positive id is the server id, and a negative
            // id is negated into a local id.
            val serverId = customer.id.takeIf { it > 0 }
            val localId = customer.id.takeIf { it < 0 }?.let { -it }
            Outbox.enqueueDelete(
                "customer", serverId, localId,
                json.encodeToString(CustomerPayload.serializer(), CustomerPayload(requestOf(customer))),
            )
            reload(); handle.close()
            app.toast.show(I.get("cli.eliminado"))
            app.drainOutbox()
        }
    }

    /**
     * Turns the customer's null document, phone and email into empty strings to fill
     * CreateCustomerRequest.
     */
    private fun requestOf(c: CustomerDto) = CreateCustomerRequest(
        name = c.name, docType = c.docType, docNumber = c.docNumber ?: "", phone = c.phone ?: "", email = c.email ?: "",
    )

    /**
     * Minimum and maximum width are both set to `width`, so the cell stays exactly that wide
     * whatever its content.
     */
    private fun col(node: Node, width: Double) = StackPane(node).apply {
        setMinSize(width, Region.USE_PREF_SIZE); maxWidth = width; alignment = Pos.CENTER_LEFT
    }
    /**
     * Takes all leftover row width but never shrinks below 180, which keeps the name column
     * readable when the window is narrow.
     */
    private fun grow(node: Node) = StackPane(node).apply {
        alignment = Pos.CENTER_LEFT; minWidth = 180.0; HBox.setHgrow(this, Priority.ALWAYS)
    }
    /**
     * Stacks a caption above its control. It is used for every editor field, including the
     * ComboBox.
     */
    private fun openEditorField(label: String, node: Node) = VBox(4.0, Label(label).apply { styleClass.add("body2") }, node)
}
