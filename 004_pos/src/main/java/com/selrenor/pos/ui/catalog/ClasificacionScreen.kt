/*
 * Shows a searchable list of catalog entries that have only a name and a key, with dialogs to
 * create, edit and delete them. Every change is written to the outbox first, and push() runs
 * afterwards. view() loads the items and builds the page. Typing in the search box sets query, and
 * refreshList rebuilds the rows from the cached items. The editor and delete dialogs call submit
 * or the outbox directly, then reload from loadItems, close the dialog, show a toast and call
 * push. A positive id is a server record. A negative id is a pending outbox entry whose outbox id
 * is its negation.
 */
package com.selrenor.pos.ui.catalog

import com.selrenor.pos.App
import com.selrenor.pos.api.ClassificationWriteRequest
import com.selrenor.pos.catalog.ClassificationOutbox
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import java.text.Normalizer
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Generic CRUD screen for simple catalogs that only have a key + name.
 * Subclasses supply the texts (i18n prefix, see k), the items,
 * the outbox and the in-use check.
 *
 * Local-first: mutations go to the [ClassificationOutbox] outbox (enqueue + push +
 * refresh) so they show at once and are retried offline.
 */
abstract class ClasificacionScreen(
    protected val app: App,
    protected val shell: AppShell,
    private val prefix: String,
) {
    /** Data source of the list. */
    protected abstract fun loadItems(): List<Item>

    /** Outbox where the mutations are queued. */
    protected abstract val outbox: ClassificationOutbox

    /** Pushes the outbox to the server and refreshes. */
    protected abstract fun push()

    /** Is this classification in use? (blocks the delete). */
    protected abstract fun inUse(id: Int): Boolean

    /**
     * Looks up a text under the subclass prefix, so prefix "x" with suffix "title" resolves the
     * key "x.title".
     */
    private fun k(suffix: String) = I.get("$prefix.$suffix")

    /**
     * Holds the last loadItems() result. Filtering and counts read only this cache, so it has to
     * be reloaded after each mutation.
     */
    private var items: List<Item> = emptyList()
    /**
     * Holds the search text exactly as typed; it is trimmed and lowercased only when filtering.
     */
    private var query = ""

    /**
     * Its children are replaced as a whole on each refreshList.
     */
    private val listBox = VBox(8.0)
    private val countLabel = Ui.muted("", "body2")

    /** Negative id while it waits to be pushed. */
    protected data class Item(val id: Int, val key: String, val name: String)

    /**
     * Loads the items before building the page, so the list is already filled when first shown.
     */
    fun view(): Parent {
        reload()
        val content = VBox(20.0).apply { maxWidth = 720.0 }
        content.children.add(Ui.pageHeader(
            eyebrow = k("eyebrow"), title = k("title"), subtitle = k("subtitle"),
            action = Ui.iconButton("\ue145", k("nuevo"), "contained").apply {
                // Passing null opens the editor in create mode: it uses the create texts, and
                // submit treats the entry as new.
                styleClass.add("new-action"); setOnAction { openEditor(null) }
            },
        ))
        content.children.add(filterBar())
        content.children.add(header())
        content.children.add(listBox)
        return ScrollPane(content).apply { isFitToWidth = true }
    }

    private fun reload() { items = loadItems(); refreshList() }

    private fun filterBar(): Node {
        val search = TextField().apply {
            promptText = k("buscar")
            minWidth = 320.0
            // Each keystroke only re-filters the cached items; nothing is fetched again.
            textProperty().addListener { _, _, v -> query = v; refreshList() }
        }
        return HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(search); children.add(Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }); children.add(countLabel)
        }
    }

    /**
     * Does a case-insensitive substring match on the name only, and a blank query keeps every
     * item. For example, query " Caf " becomes "caf", which matches "Café".
     */
    private fun filtered(): List<Item> {
        val q = query.trim().lowercase()
        return items.filter { q.isEmpty() || it.name.lowercase().contains(q) }
    }

    private fun header(): Node = HBox(12.0).apply {
        styleClass.add("bordered"); padding = Insets(6.0, 12.0, 6.0, 12.0); alignment = Pos.CENTER_LEFT
        children.add(grow(Ui.kicker(k("col.nombre"))))
        // This empty fixed-width cell keeps the header aligned with the 120-wide action column of
        // each row.
        children.add(col(Region(), 120.0))
    }

    private fun refreshList() {
        val rows = filtered()
        // Shows matches against the total, for example 3 and 10 when the filter hides 7 items.
        countLabel.text = I.get("$prefix.count", rows.size, items.size)
        // A single placeholder message stands in for the rows whether there are no items at all or
        // no matches.
        val nodes = if (rows.isEmpty()) {
            listOf(Ui.muted(k("vacio"), "body2").apply { padding = Insets(24.0) })
        } else rows.map { itemRow(it) }
        listBox.children.setAll(nodes)
    }

    private fun itemRow(item: Item): Node {
        val nombre = Label(item.name).apply { styleClass.addAll("bold", "body2"); isWrapText = true }
        return HBox(12.0).apply {
            styleClass.add("bordered"); padding = Insets(8.0, 12.0, 8.0, 12.0); alignment = Pos.CENTER_LEFT
            children.add(grow(nombre))
            children.add(col(HBox(4.0,
                Ui.iconButton("\ue3c9", k("editar")).apply { styleClass.add("edit-action"); setOnAction { openEditor(item) } },
                Ui.iconButton("\ue872", k("eliminar")).apply { styleClass.add("delete-action"); setOnAction { confirmDelete(item) } },
            ), 120.0))
        }
    }

    private fun openEditor(item: Item?) {
        // When editing, the field is prefilled with the current name; the key is never shown
        // because it is derived.
        val field = TextField(item?.name ?: "").apply { promptText = k("f.nombre.ph") }
        val body = VBox(16.0).apply {
            children.add(fieldRow(k("f.nombre"), field))
        }
        val cancelBtn = Ui.outlined(I.get("common.cancel"))
        val saveBtn = Ui.contained(if (item == null) k("crear") else k("guardar"))
        val handle = app.modal.show(
            title = if (item == null) k("dialog.nuevo") else k("dialog.editar"),
            content = body,
            actions = listOf(cancelBtn, saveBtn),
            width = 420.0,
        )
        cancelBtn.setOnAction { handle.close() }
        saveBtn.setOnAction {
            val name = field.text.trim()
            // A blank or whitespace-only name is rejected with a toast, and the dialog stays open.
            if (name.isEmpty()) { app.toast.show(k("error.datos")); return@setOnAction }
            // On create the key comes from slug(name). On edit the existing key is kept even if
            // the name changes, so renaming "Café" still keeps "cafe".
            val key = item?.key ?: slug(name)   // stable key: kept on edit
            submit(item, ClassificationWriteRequest(name = name, key = key), handle)
        }
    }

    private fun submit(item: Item?, req: ClassificationWriteRequest, handle: ModalHost.Handle) {
        // The positive counterpart of a pending entry's id is passed on, so the queued change is
        // replaced rather than duplicated; id -5 gives replaceOutboxId 5 and serverId null.
        val replaceId = item?.id?.takeIf { it < 0 }      // earlier mutation not sent yet → replace it
        // Only positive ids refer to records that already exist on the server.
        val serverId = if (item != null && item.id > 0) item.id else null
        outbox.upsert(
            serverId = serverId,
            replaceOutboxId = replaceId?.let { -it },
            key = item?.key ?: req.key,
            request = req,
        )
        // The list is reloaded before push runs, so the queued change is visible at once.
        reload(); handle.close()
        // When offline the toast reports the change as pending. Otherwise a create shows the new
        // name and an edit shows a generic message.
        app.toast.show(if (app.offline.get()) k("guardado.pendiente")
        else if (item == null) I.get("$prefix.creado", req.name) else k("actualizado"))
        push()
    }

    private fun confirmDelete(item: Item) {
        // The in-use check runs before any dialog opens, so a blocked delete never reaches the
        // outbox.
        if (inUse(item.id)) {
            app.toast.show(k("enuso")); return
        }
        val cancelBtn = Ui.outlined(I.get("common.cancel"))
        val deleteBtn = Ui.contained(k("eliminar"))
        val handle = app.modal.show(
            title = k("dialog.eliminar"),
            content = Label(I.get("$prefix.eliminar.confirmar", item.name)).apply { isWrapText = true },
            actions = listOf(cancelBtn, deleteBtn),
        )
        cancelBtn.setOnAction { handle.close() }
        deleteBtn.setOnAction {
            // A positive id queues a delete that carries the current name and key. Otherwise the
            // pending create is withdrawn by its negated id, so -3 becomes 3.
            val serverId = item.id.takeIf { it > 0 }
            if (serverId != null) {
                outbox.delete(serverId, ClassificationWriteRequest(name = item.name, key = item.key))
            } else {
                outbox.removeOfflineCreate(-item.id)   // not created in the cloud yet → withdrawn
            }
            reload(); handle.close(); app.toast.show(k("eliminado"))
            push()
        }
    }

    /** Builds a stable ASCII key from the name (lowercase, no accents). */
    private fun slug(name: String): String {
        // NFD splits an accented letter into its base letter plus a combining mark, and \p{M} then
        // strips the mark.
        val base = Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "").lowercase()
        // Runs of non-alphanumeric characters become one hyphen, hyphens at the ends are trimmed,
        // and the result is capped at 40 chars. So "Café Olé!" becomes "cafe-ole", and "¡!" falls
        // back to "item".
        return base.replace("[^a-z0-9]+".toRegex(), "-").trim('-').take(40).ifEmpty { "item" }
    }

    // ---- layout helpers ----
    private fun fieldRow(label: String, field: Node) = VBox(4.0).apply {
        val cap = Label(label).apply { styleClass.add("body2") }
        children.add(cap); children.add(field)
    }

    /**
     * Min and max width are both set to width, so the column neither grows nor shrinks.
     */
    private fun col(node: Node, width: Double) = StackPane(node).apply {
        setMinSize(width, Region.USE_PREF_SIZE); maxWidth = width; alignment = Pos.CENTER_LEFT
    }

    /**
     * This cell takes the row's leftover space but is never narrower than 180.
     */
    private fun grow(node: Node) = StackPane(node).apply {
        alignment = Pos.CENTER_LEFT; minWidth = 180.0; HBox.setHgrow(this, Priority.ALWAYS)
    }
}
