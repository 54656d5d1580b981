/*
 * Shows the product catalog as a scrollable table that filters cached products by search text and
 * by a group chip, and lets the user create, edit and delete products in modal dialogs. The shared
 * state is the products and groups lists loaded from Caches, plus the query and groupFilter
 * fields. Every filter change calls refreshList, which rebuilds the rows from filtered(). Saves
 * and deletes go to ProductOutbox, then reload re-reads Caches and app.pushProducts is called.
 * view runs reload before filterBar, so the group chips are built from freshly loaded groups.
 */
package com.selrenor.pos.ui.productos

import com.selrenor.pos.App
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ProductWriteRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.catalog.ProductOutbox
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.shell.AppShell
import java.io.File
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Product catalog with search, group chips, variants and CRUD.
 */
class ProductosScreen(private val app: App, private val shell: AppShell) {

    private val units = Units.ALL.map { UnitOption(it.code, I.get(it.labelKey)) }
    /**
     * Only these two rates can be picked; their wire strings are the values ivaWire produces and
     * the editor matches against.
     */
    private val ivas = listOf(IvaOption("0.10", "10%"), IvaOption("0.05", "5%"))

    private var products: List<ProductDto> = emptyList()
    private var groups: List<ProductGroupDto> = emptyList()
    /**
     * Holds the raw search text; filtered() trims and lowercases it on each use.
     */
    private var query = ""
    private var groupFilter: Int? = null // null = all

    /**
     * A single box reused across refreshes: refreshList replaces its children, so the node placed
     * by view stays in the layout.
     */
    private val listBox = VBox(8.0)
    private val countLabel = Ui.muted("", "body2")

    /**
     * Each call re-reads the caches and builds a new layout, but listBox and countLabel are fields
     * shared by every layout built.
     */
    fun view(): Parent {
        reload()

        val content = VBox(20.0).apply {
            maxWidth = 1180.0
            children.add(
                Ui.pageHeader(
                    I.get("prod.eyebrow"), I.get("prod.title"), I.get("prod.subtitle"),
                    Ui.iconButton("\uE145", I.get("prod.nuevo"), "contained").apply {
                        styleClass.add("new-action")
                        setOnAction { openEditor(null) }
                    },
                )
            )
            children.add(filterBar())
            children.add(header())
            children.add(listBox)
        }
        return ScrollPane(content).apply { isFitToWidth = true }
    }

    private fun reload() {
        products = Caches.products()
        groups = Caches.groups()
        refreshList()
    }

    private fun filterBar(): Node {
        val search = TextField().apply {
            promptText = I.get("prod.buscar"); minWidth = 280.0
            // Updates query and refilters on every keystroke, so the list follows the text live.
            textProperty().addListener { _, _, v -> query = v; refreshList() }
        }

        // The chip styler is declared first so the button handlers can call it; it must be
        // assigned before any chip is clicked. It runs once below to style the initial
        // state.
        lateinit var chips: () -> Unit
        val chipAll = Button(I.get("prod.filtro.todos")).apply {
            setOnAction { groupFilter = null; chips() }
        }
        // Chips are created in the same order as groups, so chip i+1 in allChips stands for
        // groups[i]; the styler relies on this.
        val groupChips = groups.map { g ->
            Button(g.name).apply { setOnAction { groupFilter = g.id; chips() } }
        }
        val allChips = listOf(chipAll) + groupChips
        chips = {
            allChips.forEachIndexed { i, b ->
                val on = if (i == 0) groupFilter == null else groupFilter == groups[i - 1].id
                b.styleClass.setAll("button", if (on) "btn-contained" else "btn-outlined")
            }
            refreshList()
        }
        // Styles the starting state, with the all chip on when groupFilter is null, and refreshes
        // the list a second time after reload.
        chips()

        return HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            children.add(search)
            children.add(HBox(8.0).apply { children.setAll(allChips) })
            children.add(Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) })
            children.add(countLabel)
        }
    }

    /**
     * A product passes when it is in the chosen group and the query is empty or is found in the
     * name, SKU or barcode. Example: " TL-00 " becomes "tl-00" and matches SKU "TL-006"; "100"
     * matches barcode "1006". The barcode is compared without lowercasing.
     */
    private fun filtered(): List<ProductDto> {
        val q = query.trim().lowercase()
        return products.filter { p ->
            (groupFilter == null || p.groupId == groupFilter) &&
                (q.isEmpty() || p.name.lowercase().contains(q) ||
                    p.sku.lowercase().contains(q) || (p.barcode ?: "").contains(q))
        }
    }

    /**
     * The column widths here (56, grow, 150, 110, 150, 120, 120, 56, 150) mirror those in
     * productRow, so header labels line up with row cells; change both together.
     */
    private fun header(): Node = HBox(12.0).apply {
        styleClass.add("bordered"); padding = Insets(6.0, 12.0, 6.0, 12.0); alignment = Pos.CENTER_LEFT
        children.add(col(Ui.kicker(I.get("prod.col.foto")), 56.0))
        children.add(grow(Ui.kicker(I.get("prod.col.producto"))))
        children.add(col(Ui.kicker(I.get("prod.col.sku")), 150.0))
        children.add(col(Ui.kicker(I.get("prod.col.grupo")), 110.0))
        children.add(col(Ui.kicker(I.get("prod.col.unidad")), 150.0))
        children.add(col(Ui.kicker(I.get("prod.col.variantes")), 120.0))
        children.add(col(Ui.kicker(I.get("prod.col.precio")).apply { alignment = Pos.CENTER_RIGHT }, 120.0))
        children.add(col(Ui.kicker(I.get("prod.col.iva")), 56.0))
        children.add(col(Region(), 150.0))
    }

    private fun refreshList() {
        val rows = filtered()
        // Passes the shown count and the total count; for example, 3 matches out of 12 cached
        // products gives the arguments 3 and 12.
        countLabel.text = I.get("prod.count", rows.size, products.size)
        listBox.children.setAll(
            if (rows.isEmpty()) listOf(Ui.muted(I.get("prod.vacio"), "body2").apply { padding = Insets(24.0) })
            else rows.map { productRow(it) }
        )
    }

    /**
     * Builds one row; the photo cell keeps the placeholder style until an image replaces its
     * children.
     */
    private fun productRow(p: ProductDto): Node {
        val photo = StackPane().apply {
            styleClass.add("image-placeholder"); setMinSize(48.0, 48.0); setMaxSize(48.0, 48.0)
        }
        // Without an image path the placeholder stays. With one, the file is decoded on the IO
        // dispatcher and put into the cell after withContext returns.
        p.imagePath?.let { imagePath ->
            app.scope.launch {
                val image = withContext(Dispatchers.IO) { Image(File(imagePath).toURI().toString()) }
                photo.children.setAll(ImageView(image).apply { fitWidth = 48.0; fitHeight = 48.0 })
            }
        }

        return HBox(12.0).apply {
            styleClass.add("bordered"); padding = Insets(8.0, 12.0, 8.0, 12.0); alignment = Pos.CENTER_LEFT
            children.add(col(photo, 56.0))
            children.add(grow(VBox(2.0).apply {
                children.add(Label(p.name).apply { styleClass.addAll("bold", "body2"); isWrapText = true })
            }))
            // Shows the SKU and barcode joined by a dot, using a localized text in place of a
            // missing barcode.
            children.add(col(Ui.muted("${p.sku} · ${p.barcode ?: I.get("prod.sincodigo")}", "body2"), 150.0))
            children.add(col(Ui.tag(groupName(p.groupId)), 110.0))
            children.add(col(Label(unitLabel(p.unit)).apply {
                styleClass.add("body2"); isWrapText = true
            }, 150.0))
            children.add(col(Label(variantLabel(p)).apply { styleClass.add("body2") }, 120.0))
            children.add(col(Label(priceLabel(p)).apply {
                styleClass.addAll("bold", "tnum"); alignment = Pos.CENTER_RIGHT; maxWidth = Double.MAX_VALUE
            }, 120.0))
            children.add(col(Label(ivaLabel(p)).apply { styleClass.add("body2") }, 56.0))
            children.add(col(HBox(4.0, Ui.iconButton("\uE3C9", I.get("prod.editar")).apply {
                styleClass.add("edit-action")
                setOnAction { openEditor(p) }
            }, Ui.iconButton("\uE872", I.get("prod.eliminar")).apply {
                styleClass.add("delete-action")
                setOnAction { confirmDelete(p) }
            }), 150.0))
        }
    }

    // ── Create / edit ────────────────────────────────────────────────────

    private fun openEditor(product: ProductDto?) {
        // The group combo needs a default from groups.first(), so the editor refuses to open when
        // no group is cached.
        if (groups.isEmpty()) {
            app.toast.show(I.get("prod.singrupos")); return
        }

        val name = TextField(product?.name ?: "")
            .apply { promptText = I.get("prod.f.nombre.ph") }
        val group = ComboBox<ProductGroupDto>().apply {
            items.setAll(groups)
            converter = object : javafx.util.StringConverter<ProductGroupDto>() {
                override fun toString(g: ProductGroupDto?) = g?.name ?: ""
                // Looks a group up by display name; with duplicate names the first match wins.
                override fun fromString(s: String?): ProductGroupDto? = groups.firstOrNull { it.name == s }
            }
            // Picks the product's group, or the first group for a new product or one whose groupId
            // is not in the list.
            selectionModel.select(groups.firstOrNull { product != null && it.id == product.groupId } ?: groups.first())
            maxWidth = Double.MAX_VALUE
        }
        val priceLabel = Label().apply { styleClass.add("body2") }
        fun priceLbl(code: String?) =
            if (code != null && Units.measured(code)) I.get("prod.f.precio.medida", Units.tag(code)) else I.get("prod.f.precio")
        val unit = ComboBox<UnitOption>().apply {
            items.setAll(units)
            selectionModel.select(units.firstOrNull { it.value == product?.unit } ?: units.first())
            maxWidth = Double.MAX_VALUE
        }
        // Keeps the price label in step with the unit choice; the next line sets it once for the
        // initial selection.
        unit.selectionModel.selectedItemProperty().addListener { _, _, v -> priceLabel.text = priceLbl(v?.value) }
        priceLabel.text = priceLbl(unit.selectionModel.selectedItem?.value)
        // An existing price is shown in major units through priceMajor.
        val price = TextField(if (product != null) priceMajor(product) else "").apply {
            promptText = "85000"
        }
        // Keeps only digits: pasting "85.000" becomes "85000". The reassignment fires this
        // listener again with a digits-only value, which passes the check, so it does not loop.
        price.textProperty().addListener { _, _, v ->
            if (!v.matches(Regex("\\d*"))) price.text = v.replace(Regex("\\D"), "")
        }
        val iva = ComboBox<IvaOption>().apply {
            items.setAll(ivas)
            // A new product gets "0.10" from ivaWire(null); an existing one gets its own rate
            // mapped to one of the two options.
            selectionModel.select(ivas.firstOrNull { it.wire == ivaWire(product) } ?: ivas.first())
            maxWidth = Double.MAX_VALUE
        }
        val sku = TextField(product?.sku ?: "").apply {
            promptText = "TL-006"
        }
        // Forces uppercase; the second firing sees an unchanged string and stops.
        sku.textProperty().addListener { _, _, v ->
            val up = v.uppercase()
            if (v != up) sku.text = up
        }
        val barcode = TextField(product?.barcode ?: "").apply {
            promptText = "1006"
        }
        barcode.textProperty().addListener { _, _, v ->
            if (!v.matches(Regex("\\d*"))) barcode.text = v.replace(Regex("\\D"), "")
        }
        // Prefilled with the distinct sizes of the variants as a comma list, for example "S, M,
        // L".
        val sizes = TextField(if (product != null) csv(product.variants.mapNotNull { it.size }) else "").apply {
            promptText = "S, M, L, XL"
        }
        val colors = TextField(if (product != null) csv(product.variants.mapNotNull { it.color }) else "").apply {
            promptText = "Blanco, Celeste"
        }

        fun openEditorField(label: String, node: Node) =
            VBox(4.0, Label(label).apply { styleClass.add("body2") }, node)

        // General product image (optional): a single one, shown in the table.
        var imageFile: File? = null
        val preview = StackPane().apply {
            styleClass.add("image-placeholder")
            setMinSize(72.0, 72.0); setMaxSize(72.0, 72.0)
        }
        // Greyscale preview.
        fun showPreview(image: Image) {
            preview.children.setAll(ImageView(image).apply {
                fitWidth = 72.0; fitHeight = 72.0; isPreserveRatio = false
                effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)
            })
        }
        // An existing image is loaded in the background and shown through the same preview as a
        // newly picked file.
        product?.imagePath?.let { imagePath ->
            app.scope.launch {
                val image = withContext(Dispatchers.IO) { Image(File(imagePath).toURI().toString()) }
                showPreview(image)
            }
        }
        val choose = Ui.outlined(I.get("prod.f.imagen.elegir"))
        choose.setOnAction {
            val chooser = FileChooser().apply {
                title = I.get("prod.f.imagen.elegir")
                extensionFilters.add(FileChooser.ExtensionFilter(
                    I.get("prod.f.imagen.filtro"), "*.png", "*.jpg", "*.jpeg", "*.webp"))
            }
            // showOpenDialog returns null on cancel, which leaves imageFile and the preview
            // unchanged; a picked file is decoded directly on this handler.
            chooser.showOpenDialog(app.scene.window)?.let { f ->
                imageFile = f
                showPreview(Image(f.toURI().toString()))
            }
        }
        val imageField = VBox(6.0, Label(I.get("prod.f.imagen")).apply {
            styleClass.add("body2"); isWrapText = true
        }, HBox(12.0, preview, choose).apply { alignment = Pos.CENTER_LEFT })

        val body = VBox(16.0).apply {
            children.add(openEditorField(I.get("prod.f.nombre"), name))
            children.add(HBox(16.0,
                openEditorField(I.get("prod.f.grupo"), group).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                VBox(4.0, priceLabel, price).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            ))
            children.add(HBox(16.0,
                openEditorField(I.get("prod.f.unidad"), unit).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                openEditorField(I.get("prod.f.iva"), iva).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            ))
            children.add(HBox(16.0,
                openEditorField(I.get("prod.f.sku"), sku).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                openEditorField(I.get("prod.f.barcode"), barcode).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            ))
            children.add(openEditorField(I.get("prod.f.talles"), sizes))
            children.add(openEditorField(I.get("prod.f.colores"), colors))
            children.add(imageField)
            children.add(Ui.muted(I.get("prod.f.hint"), "body2").apply { isWrapText = true })
        }

        val cancel = Ui.outlined(I.get("common.cancel"))
        val save = Ui.contained(if (product == null) I.get("prod.crear") else I.get("prod.guardar"))
        // The handle is the only way to close the dialog; submit receives it so it can close after
        // a successful save.
        val handle = app.modal.show(
            if (product == null) I.get("prod.dialog.nuevo") else I.get("prod.dialog.editar"),
            body, listOf(cancel, save), 560.0,
        )
        cancel.setOnAction { handle.close() }
        // The request is built from the current field values. The check below rejects an empty
        // trimmed name, an empty trimmed SKU or a blank price and keeps the dialog open.
        save.setOnAction {
            val request = ProductWriteRequest(
                name = name.text.trim(), groupId = group.selectionModel.selectedItem.id,
                unit = unit.selectionModel.selectedItem.value, price = price.text.trim().ifBlank { "0" },
                ivaRate = iva.selectionModel.selectedItem.wire, sku = sku.text.trim(),
                barcode = barcode.text.trim(), sizes = sizes.text.trim(), colors = colors.text.trim(),
            )
            if (request.name.isEmpty() || request.sku.isEmpty() || price.text.isBlank()) {
                app.toast.show(I.get("prod.error.datos")); return@setOnAction
            }
            submit(product, request, imageFile, handle)
        }
    }

    /**
     * Saves (create/edit) through the [ProductOutbox]. When offline it says the
     * change was saved locally and is waiting to be uploaded.
     */
    private fun submit(product: ProductDto?, request: ProductWriteRequest, image: File?, handle: ModalHost.Handle) {
        // Null or non-positive ids count as having no server id.
        val remoteId = product?.id?.takeIf { it > 0 }
        // With no new image, the current imagePath is copied into the body so an edit does not
        // drop the photo; a new image is passed separately as a path and content type.
        val body = if (image == null && product?.imagePath != null) request.copy(imagePath = product.imagePath) else request
        ProductOutbox.upsert(
            remoteId = remoteId, sku = product?.sku ?: request.sku, request = body,
            imagePath = image?.absolutePath, imageContentType = image?.let { contentType(it) },
        )
        // Re-reads Caches after the upsert so the table shows the state the outbox left, then
        // closes the dialog.
        reload(); handle.close()
        app.toast.show(
            if (app.offline.get()) I.get("prod.guardado.pendiente")
            else if (product == null) I.get("prod.creado", request.name) else I.get("prod.actualizado")
        )
        // Called after every save, whether online or offline.
        app.pushProducts()
    }

    /** MIME type of an image by its extension (for the upload). */
    private fun contentType(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

    /** Write body rebuilt from a product (to queue the delete). */
    private fun requestOf(p: ProductDto) = ProductWriteRequest(
        name = p.name, groupId = p.groupId, unit = p.unit, price = priceMajor(p),
        ivaRate = ivaWire(p), sku = p.sku, barcode = p.barcode ?: "",
        sizes = csv(p.variants.mapNotNull { it.size }), colors = csv(p.variants.mapNotNull { it.color }),
        imagePath = p.imagePath,
    )

    /**
     * Asks for confirmation in a modal; nothing is queued until the delete button is pressed.
     */
    private fun confirmDelete(product: ProductDto) {
        val cancel = Ui.outlined(I.get("common.cancel"))
        val del = Ui.contained(I.get("prod.eliminar"))
        val handle = app.modal.show(
            I.get("prod.dialog.eliminar"),
            Label(I.get("prod.eliminar.confirmar", product.name)).apply { isWrapText = true },
            listOf(cancel, del),
        )
        cancel.setOnAction { handle.close() }
        del.setOnAction {
            // With a server id the delete is queued; otherwise only the pending create is dropped.
            val remoteId = product.id?.takeIf { it > 0 }
            // The delete carries a full write body rebuilt by requestOf from the product as it is
            // cached.
            if (remoteId != null) ProductOutbox.delete(remoteId, requestOf(product))
            else ProductOutbox.removeOfflineCreate(product.sku) // never uploaded: nothing on the server
            // Reload follows the outbox call so the deleted row disappears from the table.
            reload(); handle.close(); app.toast.show(I.get("prod.eliminado"))
            app.pushProducts()
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun groupName(id: Int) = groups.firstOrNull { it.id == id }?.name ?: "—"
    /**
     * Unknown unit codes are shown as the raw code.
     */
    private fun unitLabel(unit: String) = units.firstOrNull { it.value == unit }?.label ?: unit
    /**
     * Money.parseScaled turns the price amount string into a scaled value; priceMajor below
     * divides it by 100 to give the number edited in the price field.
     */
    private fun priceMinor(p: ProductDto) = Money.parseScaled(p.price.amount)
    /**
     * Measured units get a per-unit suffix after the formatted amount, built from Units.short.
     */
    private fun priceLabel(p: ProductDto) = Money.gs(priceMinor(p)) + if (Units.measured(p.unit)) " /${Units.short(p.unit)}" else ""
    private fun priceMajor(p: ProductDto) = (priceMinor(p) / 100).toString()
    /**
     * Any rate string starting with "0.10" counts as 10%; every other string, such as "0.05" or
     * "0.00", is shown as 5% and written back as "0.05".
     */
    private fun isTenPercent(p: ProductDto) = p.ivaRate.startsWith("0.10")
    private fun ivaLabel(p: ProductDto) = if (isTenPercent(p)) "10%" else "5%"
    private fun ivaWire(p: ProductDto?) = if (p != null && !isTenPercent(p)) "0.05" else "0.10"
    /**
     * Removes duplicates while keeping first-seen order: ["S", "M", "S"] becomes "S, M".
     */
    private fun csv(values: List<String>) = values.distinct().joinToString(", ")

    /**
     * Counts distinct sizes and colors. Example: sizes S, M, S and no colors give one part with
     * count 2; no sizes and no colors give "—".
     */
    private fun variantLabel(p: ProductDto): String {
        val sizes = p.variants.mapNotNull { it.size }.distinct()
        val colors = p.variants.mapNotNull { it.color }.distinct()
        val parts = buildList {
            if (sizes.isNotEmpty()) add(I.get("prod.variantes.talles", sizes.size))
            if (colors.isNotEmpty()) add(I.get("prod.variantes.colores", colors.size))
        }
        return if (parts.isEmpty()) "—" else parts.joinToString(" · ")
    }

    /** Column cell with a fixed width. */
    private fun col(node: Node, width: Double): Node = StackPane(node).apply {
        // Min width equals max width, which fixes the cell width; a min height of
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the height follows the content.
        setMinSize(width, Double.NEGATIVE_INFINITY); maxWidth = width; alignment = Pos.CENTER_LEFT
    }
    /** Cell that grows to take the spare width. */
    private fun grow(node: Node): Node = StackPane(node).apply {
        // Only the product-name column uses this cell: it takes all spare width but never shrinks
        // below 160.
        alignment = Pos.CENTER_LEFT; minWidth = 160.0; HBox.setHgrow(this, Priority.ALWAYS)
    }
}
