/*
 * Lists the entries of one catalog classification, filters them by a search text, and lets the
 * user create, rename or delete them through modal dialogs. The subclass supplies the entries, the
 * in-use check and the entity name. Every change is queued in the `Outbox` rather than sent
 * directly, and then `drainOutbox` is asked to push the queue. After each change, `reload` calls
 * `loadItems` again and rebuilds the rows, and the search text then narrows what is shown. All
 * i18n keys are built as `prefix.sub`, so a subclass differs from the others only in its prefix
 * and its three abstract members.
 */
package com.selrenor.pos.ui.catalog

import com.selrenor.pos.App
import com.selrenor.pos.api.ClassificationWriteRequest
import com.selrenor.pos.cache.ClassificationPayload
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Icons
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
import kotlinx.serialization.json.Json

/**
 * Maintenance of one catalog classification. Each row is edited or deleted from a
 * dialog; the changes are queued in the `Outbox` and sent to the server when there is a connection.
 * The texts come from the i18n keys under `prefix`.
 */
abstract class ClasificacionScreen(
    protected val app: App,
    protected val shell: AppShell,
    private val prefix: String,
) {

    /**
     * Encodes the payloads stored in the outbox; with `explicitNulls = false`, null properties are
     * left out of the JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Full unfiltered list from the last `loadItems` call; the visible rows are always derived
     * from it by `filtered`.
     */
    private var items: List<Item> = emptyList()

    /** Text of the search box. */
    private var query: String = ""

    /**
     * Its children are replaced wholesale on every `refreshList`, never patched.
     */
    private val listBox = VBox(8.0)

    /**
     * Shows visible versus total rows, for example 3 of 10 while a filter is active.
     */
    private val countLabel = Ui.muted("", "body2")

    /**
     * Passed to the `Outbox` as the entity type of every queued upsert and delete.
     */
    protected abstract val entityName: String

    protected abstract fun loadItems(): List<Item>

    /** Is the classification in use? If it is, it cannot be deleted. */
    protected abstract fun inUse(id: Int): Boolean

    private fun k(sub: String) = I.get("$prefix.$sub")

    fun view(): Parent {
        // Loads before building, so the list is filled when the screen first appears.
        reload()
        val column = VBox(20.0).apply {
            maxWidth = 720.0
            children.add(
                Ui.pageHeader(k("eyebrow"), k("title"), k("subtitle"),
                    Ui.iconButton(Icons.ADD, k("nuevo"), "contained").apply {
                        styleClass.add("new-action")
                        setOnAction { openEditor(null) }
                    }))
            children.add(filterBar())
            children.add(header())
            children.add(listBox)
        }

        return ScrollPane(column).apply { isFitToWidth = true }
    }

    private fun reload() {
        items = loadItems()
        refreshList()
    }

    private fun filterBar(): Node {
        val search = TextField().apply {
            promptText = k("buscar")
            minWidth = 320.0
            // Every keystroke updates `query` and rebuilds all rows.
            textProperty().addListener { _, _, v ->
                query = v
                refreshList()
            }
        }
        return HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(search)
            children.add(Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) })
            children.add(countLabel)
        }
    }

    private fun filtered(): List<Item> {
        // Case-insensitive substring match on the name: " Ab " becomes "ab" and matches "Cable"; a
        // blank query keeps every item.
        val q = query.trim().lowercase()
        return items.filter { q.isEmpty() || it.name.lowercase().contains(q) }
    }

    private fun header(): Node = HBox(12.0).apply {
        styleClass.add("bordered")
        padding = Insets(6.0, 12.0, 6.0, 12.0)
        alignment = Pos.CENTER_LEFT
        children.add(grow(Ui.kicker(k("col.nombre"))))
        // An empty `Region` in the same fixed-width column as the row buttons keeps the header
        // aligned with the rows.
        children.add(col(Region(), COL_ACCIONES))
    }

    private fun refreshList() {
        val rows = filtered()
        countLabel.text = I.get("$prefix.count", rows.size, items.size)
        listBox.children.setAll(
            if (rows.isEmpty()) {
                listOf(Ui.muted(k("vacio"), "body2").apply { padding = Insets(24.0) })
            } else {
                rows.map { itemRow(it) }
            })
    }

    private fun itemRow(item: Item): Node {
        val name = Label(item.name).apply {
            styleClass += listOf("bold", "body2")
            isWrapText = true
        }
        val editar = Ui.iconButton(Icons.EDIT, k("editar")).apply {
            styleClass.add("edit-action")
            setOnAction { openEditor(item) }
        }
        val eliminar = Ui.iconButton(Icons.DELETE, k("eliminar")).apply {
            styleClass.add("delete-action")
            setOnAction { confirmDelete(item) }
        }

        return HBox(12.0).apply {
            styleClass.add("bordered")
            padding = Insets(8.0, 12.0, 8.0, 12.0)
            alignment = Pos.CENTER_LEFT
            children.add(grow(name))
            children.add(col(HBox(4.0, editar, eliminar), COL_ACCIONES))
        }
    }

    /** Dialog to create (`item` null) or edit a row. */
    private fun openEditor(item: Item?) {
        val name = TextField(item?.name ?: "").apply { promptText = k("f.nombre.ph") }

        fun field(label: String, node: Node) =
            VBox(4.0, Label(label).apply { styleClass.add("body2") }, node)

        val form = VBox(16.0).apply {
            children.add(field(k("f.nombre"), name))
        }
        val cancel = Ui.outlined(I.get("common.cancel"))
        val save = Ui.contained(if (item == null) k("crear") else k("guardar"))
        // `item` decides both the title and the save label; the dialog is 420 wide.
        val dialog = app.modal.show(
            if (item == null) k("dialog.nuevo") else k("dialog.editar"),
            form, listOf(cancel, save), 420.0)
        cancel.setOnAction { dialog.close() }
        save.setOnAction {
            val entered = name.text.trim()
            // A blank name only shows a toast, and the dialog stays open for correction.
            if (entered.isEmpty()) {
                app.toast.show(k("error.datos"))
                return@setOnAction
            }
            // An edit keeps its existing key even when the name changes; only a new row gets a
            // slug. For example, "Año Nuevo" loses its accent after NFD, is lowercased and
            // hyphen-joined to "ano-nuevo", is cut to 40 characters, and falls back to "item" when
            // nothing alphanumeric remains.
            val key = item?.key ?: slug(entered)
            submit(item, ClassificationWriteRequest(entered, key), dialog)
        }
    }

    /**
     * The id is split into two arguments: id 7 gives (7, null), id -5 gives (null, 5), and a new
     * item gives (null, null). After enqueueing, the list is reloaded, the dialog is closed and a
     * toast is shown, and only then is the outbox drained.
     */
    private fun submit(item: Item?, request: ClassificationWriteRequest, dialog: ModalHost.Handle) {
        // Positive ids belong to the server; negative ones are temporary, not synced yet.
        Outbox.enqueueUpsert(entityName, item?.id?.takeIf { it > 0 },
            item?.id?.takeIf { it < 0 }?.let { -it }, request.key,
            json.encodeToString(ClassificationPayload.serializer(), ClassificationPayload(request)))
        reload()
        dialog.close()
        app.toast.show(
            when {
                // Offline is checked first, so a pending-sync message wins over the created or
                // updated text.
                app.offline.get() -> k("guardado.pendiente")
                item == null -> I.get("$prefix.creado", request.name)
                else -> k("actualizado")
            })
        app.drainOutbox()
    }

    private fun confirmDelete(item: Item) {
        // Rows that are in use are refused before any dialog opens.
        if (inUse(item.id)) {
            app.toast.show(k("enuso"))
            return
        }
        val cancel = Ui.outlined(I.get("common.cancel"))
        val delete = Ui.contained(k("eliminar"))
        val dialog = app.modal.show(k("dialog.eliminar"),
            Label(I.get("$prefix.eliminar.confirmar", item.name)).apply { isWrapText = true },
            listOf(cancel, delete))
        cancel.setOnAction { dialog.close() }
        delete.setOnAction {
            // The payload carries the current name and key, with the same id split as `submit`.
            Outbox.enqueueDelete(entityName,
                item.id.takeIf { it > 0 }, item.id.takeIf { it < 0 }?.let { -it },
                json.encodeToString(ClassificationPayload.serializer(),
                    ClassificationPayload(ClassificationWriteRequest(item.name, item.key))))
            reload()
            dialog.close()
            app.toast.show(k("eliminado"))
            app.drainOutbox()
        }
    }

    /** Stable key from the name: without accents, lowercase, separated by hyphens. */
    private fun slug(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .replace("[^a-z0-9]+".toRegex(), "-")
            .trim('-')
            .take(40)
            .ifEmpty { "item" }

    /**
     * Pins the node to exactly `width` by setting both min and max.
     */
    private fun col(node: Node, width: Double): Node = StackPane(node).apply {
        setMinSize(width, Region.USE_PREF_SIZE); maxWidth = width; alignment = Pos.CENTER_LEFT
    }

    /**
     * Takes all remaining row width, but never less than 180.
     */
    private fun grow(node: Node): Node = StackPane(node).apply {
        alignment = Pos.CENTER_LEFT
        minWidth = 180.0
        HBox.setHgrow(this, Priority.ALWAYS)
    }

    /**
     * A positive `id` is a server id and a negative one is a temporary local id; `key` is the
     * slug-derived identifier that is sent with every write.
     */
    protected data class Item(
        val id: Int,
        val key: String,
        val name: String,
    )

    private companion object {
        /**
         * Shared by the header and every row, so the action columns line up.
         */
        const val COL_ACCIONES = 120.0
    }
}
