/*
 * Shows the product catalog as a filterable list built from cached products, groups and brands,
 * with a dialog that creates or edits products and a confirmation that deletes them. Control runs
 * from view() through reload(), which replaces the three cached snapshots and calls refreshList();
 * refreshList() passes them through filtered() and builds one productRow per match. The search
 * field and group chips only change query or groupFilter and then rebuild the list. Saving and
 * deleting never call the server here: they write to ProductOutbox, reload the caches, close the
 * dialog, show a toast and finally call app.pushProducts().
 */
package com.selrenor.pos.ui.productos

import com.selrenor.pos.App
import com.selrenor.pos.api.BrandDto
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
import javafx.util.StringConverter
import kotlinx.coroutines.launch

/**
 * Product catalog: a table with the filters (text + group chips) and a
 * create/edit dialog. Groups and brands come from their cached catalogs.
 * On edit, the price is converted from Gs. cents to whole guaraníes.
 */
class ProductosScreen(private val app: App, private val shell: AppShell) {

    /**
     * Snapshots from Caches that reload() replaces whole; the chips, the row lookups and the
     * editor combos all read these lists rather than the caches.
     */
    private var products: List<ProductDto> = emptyList()
    private var groups: List<ProductGroupDto> = emptyList()
    private var brands: List<BrandDto> = emptyList()
    /**
     * Raw search text as typed; filtered() trims and lowercases it on each call.
     */
    private var query = ""
    /**
     * Null means every group; otherwise only products whose groupId equals this value are shown.
     */
    private var groupFilter: Int? = null

    /**
     * Holds the product rows; refreshList() replaces all of its children on every change.
     */
    private val listBox = VBox(8.0)
    private val countLabel = Ui.muted("", "body2")

    /**
     * wire is the rate string put in ProductWriteRequest.ivaRate, and label is the percentage
     * shown.
     */
    private data class IvaOption(val wire: String, val label: String)
    /**
     * Overriding toString lets the unit ComboBox show the translated label without a
     * StringConverter.
     */
    private data class UnitOption(val value: String, val label: String) {
        override fun toString() = label
    }

    // The dialog's unit and IVA rate options.
    private val units = Units.ALL.map { UnitOption(it.code, I.get(it.labelKey)) }
    /**
     * Only two rates are offered; ivaWire() maps any product whose rate does not start with "0.10"
     * to "0.05".
     */
    private val ivas = listOf(IvaOption("0.10", "10%"), IvaOption("0.05", "5%"))

    /**
     * reload() runs before filterBar() because the chips are built from groups. The chips are
     * created once per view() call, so groups that appear later only show up when the view is
     * built again.
     */
    fun view(): Parent {
        reload()
        val root = VBox(20.0).apply {
            maxWidth = 1180.0
            children += Ui.pageHeader(
                eyebrow = I.get("prod.eyebrow"),
                title = I.get("prod.title"),
                subtitle = I.get("prod.subtitle"),
                action = Ui.iconButton("\uE145", I.get("prod.nuevo"), "contained")
                    .apply { styleClass += "new-action"; setOnAction { openEditor(null) } },
            )
            children += filterBar()
            children += header()
            children += listBox
        }
        return ScrollPane(root).apply { isFitToWidth = true }
    }

    private fun reload() {
        products = Caches.products()
        groups = Caches.groups()
        brands = Caches.brands()
        refreshList()
    }

    // ── filters ────────────────────────────────────────────────────────────────
    private fun filterBar(): Node {
        val search = TextField().apply {
            promptText = I.get("prod.buscar")
            minWidth = 280.0
            // Each keystroke stores the text and rebuilds the list, so filtering is live.
            textProperty().addListener { _, _, v -> query = v; refreshList() }
        }
        // Declared lateinit because the pill handlers call restyle and restyle reads pills; both
        // are assigned before the first restyle() call and before any click.
        lateinit var pills: List<Button>
        lateinit var restyle: () -> Unit
        val chips = HBox(8.0).apply {
            // Pill 0 is "all"; pill i > 0 stands for groups[i - 1]. With groups [A, B], the pills
            // are [all, A, B].
            pills = listOf(Button(I.get("prod.filtro.todos")).apply {
                setOnAction { groupFilter = null; restyle() }
            }) + groups.map { g -> Button(g.name).apply { setOnAction { groupFilter = g.id; restyle() } } }
            children.setAll(pills)
            // Restyling and filtering share one step, so every pill click updates both the
            // highlight and the list.
            restyle = {
                pills.forEachIndexed { i, b ->
                    val active = if (i == 0) groupFilter == null else groupFilter == groups[i - 1].id
                    // setAll drops the previous btn-contained/btn-outlined class and keeps the
                    // base "button" class, so exactly one pill looks active.
                    b.styleClass.setAll("button", if (active) "btn-contained" else "btn-outlined")
                }
                refreshList()
            }
            // The first call styles the pills for the current filter and fills the list.
            restyle()
        }
        return HBox(16.0).apply {
            alignment = Pos.CENTER_LEFT
            children += search
            children += chips
            children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
            children += countLabel
        }
    }

    /**
     * The group test and the text test must both pass. The text matches name, SKU or barcode. For
     * example, " TL " becomes "tl" and matches SKU "TL-006". The barcode is not lowercased, and a
     * null barcode is treated as "".
     */
    private fun filtered(): List<ProductDto> {
        val q = query.trim().lowercase()
        return products.filter { p ->
            (groupFilter == null || p.groupId == groupFilter) &&
                (q.isEmpty() || p.name.lowercase().contains(q) ||
                    p.sku.lowercase().contains(q) || (p.barcode ?: "").contains(q))
        }
    }

    // ── table ──────────────────────────────────────────────────────────────────
    private fun header(): Node = HBox(12.0).apply {
        styleClass += "bordered"
        padding = Insets(6.0, 12.0, 6.0, 12.0)
        alignment = Pos.CENTER_LEFT
        children += col(Ui.kicker(I.get("prod.col.foto")), 56.0)
        children += grow(Ui.kicker(I.get("prod.col.producto")))
        children += col(Ui.kicker(I.get("prod.col.sku")), 150.0)
        children += col(Ui.kicker(I.get("prod.col.grupo")), 110.0)
        children += col(Ui.kicker(I.get("prod.col.unidad")), 150.0)
        children += col(Ui.kicker(I.get("prod.col.variantes")), 120.0)
        children += col(Ui.kicker(I.get("prod.col.precio")).apply { alignment = Pos.CENTER_RIGHT }, 120.0)
        children += col(Ui.kicker(I.get("prod.col.iva")), 56.0)
        // Empty cell that reserves the width of the edit and delete buttons in each row.
        children += col(Region(), 150.0) // actions
    }

    private fun refreshList() {
        val list = filtered()
        // Shows the filtered count against the total, e.g. 3 matches out of 20 products.
        countLabel.text = I.get("prod.count", list.size, products.size)
        listBox.children.setAll(
            if (list.isEmpty()) {
                listOf(Ui.muted(I.get("prod.vacio"), "body2").apply { padding = Insets(24.0) })
            } else list.map { productRow(it) },
        )
    }

    /**
     * Builds one row whose cells use the same widths as header(). The buttons capture p, so
     * editing or deleting works on this exact DTO.
     */
    private fun productRow(p: ProductDto): Node {
        // Placeholder; the real photo is loaded in the background.
        val thumb = StackPane().apply {
            styleClass += "image-placeholder"
            minWidth = 48.0
            minHeight = 48.0
            maxWidth = 48.0
            maxHeight = 48.0
        }
        // The image loads in a coroutine on app.scope. If ProductImageHelper.load returns null,
        // the grey placeholder stays.
        p.imagePath?.let { path ->
            app.scope.launch {
                ProductImageHelper.load(app, path)?.let { image ->
                    thumb.children.setAll(ImageView(image).apply { fitWidth = 48.0; fitHeight = 48.0 })
                }
            }
        }
        val info = VBox(2.0).apply {
            children += Label(p.name).apply { styleClass.addAll("bold", "body2"); isWrapText = true }
        }
        val edit = Ui.iconButton("\uE3C9", I.get("prod.editar")).apply {
            styleClass += "edit-action"; setOnAction { openEditor(p) }
        }
        val del = Ui.iconButton("\uE872", I.get("prod.eliminar")).apply {
            styleClass += "delete-action"; setOnAction { confirmDelete(p) }
        }
        return HBox(12.0).apply {
            styleClass += "bordered"
            padding = Insets(8.0, 12.0, 8.0, 12.0)
            alignment = Pos.CENTER_LEFT
            children += col(thumb, 56.0)
            children += grow(info)
            // Shows the SKU and the barcode, using a translated fallback text when there is no
            // barcode.
            children += col(Ui.muted("${p.sku} · ${p.barcode ?: I.get("prod.sincodigo")}", "body2"), 150.0)
            children += col(Ui.tag(groupName(p.groupId)), 110.0)
            children += col(Label(unitLabel(p.unit)).apply {
                styleClass += "body2"; isWrapText = true  // "Por unidad" does not fit in 150px
            }, 150.0)
            children += col(Label(variantLabel(p)).apply { styleClass += "body2" }, 120.0)
            children += col(Label(priceLabel(p)).apply {
                styleClass.addAll("bold", "tnum")
                alignment = Pos.CENTER_RIGHT
                maxWidth = Double.MAX_VALUE
            }, 120.0)
            children += col(Label(ivaLabel(p)).apply { styleClass += "body2" }, 56.0)
            // The edit button opens the dialog filled with this product; the delete button asks
            // for confirmation first.
            children += col(HBox(4.0, edit, del), 150.0)
        }
    }

    // ── create/edit dialog ─────────────────────────────────────────────────────
    private fun openEditor(product: ProductDto?) {
        // A product needs a groupId and groupBox must preselect one, so the dialog refuses to open
        // while there are no groups.
        if (groups.isEmpty()) { app.toast.show(I.get("prod.singrupos")); return }

        val nameField = TextField(product?.name ?: "").apply { promptText = I.get("prod.f.nombre.ph") }
        val groupBox = ComboBox<ProductGroupDto>().apply {
            items.setAll(groups)
            converter = object : StringConverter<ProductGroupDto>() {
                override fun toString(g: ProductGroupDto?) = g?.name.orEmpty()
                // Resolves a typed name back to the first group with that name.
                override fun fromString(s: String?): ProductGroupDto? = groups.firstOrNull { it.name == s }
            }
            // Selects the product's own group, or the first group for a new product or one whose
            // group is no longer cached.
            selectionModel.select(groups.firstOrNull { it.id == product?.groupId } ?: groups.first())
            maxWidth = Double.MAX_VALUE
        }
        // The leading null entry means "no brand", and the converter shows it with a translated
        // label.
        val brandItems: List<BrandDto?> = listOf<BrandDto?>(null) + brands
        val brandBox = ComboBox<BrandDto?>().apply {
            items.setAll(brandItems)
            converter = object : StringConverter<BrandDto?>() {
                override fun toString(b: BrandDto?) = b?.name ?: I.get("prod.f.sinmarca")
                override fun fromString(s: String?): BrandDto? = brands.firstOrNull { it.name == s }
            }
            // For a new product, product?.brandId is null, which equals the null entry's id, so
            // "no brand" is preselected.
            selectionModel.select(brandItems.firstOrNull { it?.id == product?.brandId })
            maxWidth = Double.MAX_VALUE
        }
        // Label that reflects the chosen unit (above the price input).
        val priceLabel = Label().apply { styleClass += "body2" }
        // Sale unit; without a product the first one in the list is chosen.
        val unitBox = ComboBox<UnitOption>().apply {
            items.setAll(units)
            // Falls back to the first unit when creating, or when the product's unit code is not
            // in Units.ALL.
            selectionModel.select(units.firstOrNull { it.value == product?.unit } ?: units.first())
            maxWidth = Double.MAX_VALUE
        }
        // Keeps the price caption in step with the unit, e.g. per kg for measured units.
        unitBox.selectionModel.selectedItemProperty().addListener { _, _, v ->
            priceLabel.text = editorPriceLabel(v?.value)
        }
        // The listener only fires on a change, so the caption for the initial selection is set
        // here.
        priceLabel.text = editorPriceLabel(unitBox.selectionModel.selectedItem?.value)
        // Shows the price in whole guaraníes; a stored amount of 8500000 minor units is shown as
        // "85000".
        val priceField = TextField(product?.let { priceMajor(it) } ?: "").apply {
            promptText = "85000"
            // Removes every non-digit, e.g. "85.000" becomes "85000". Setting text fires the
            // listener again, which then finds only digits and stops.
            textProperty().addListener { _, _, v -> if (!v.matches(Regex("""\d*"""))) text = v.replace(Regex("""\D"""), "") }
        }
        val ivaBox = ComboBox<IvaOption>().apply {
            items.setAll(ivas)
            // ivaWire(null) returns "0.10", so new products start at 10%.
            selectionModel.select(ivas.firstOrNull { it.wire == ivaWire(product) } ?: ivas.first())
            maxWidth = Double.MAX_VALUE
        }
        val skuField = TextField(product?.sku ?: "").apply {
            promptText = "TL-006"
            // Forces the SKU to uppercase. The second listener call sees an unchanged value, so
            // there is no loop.
            textProperty().addListener { _, _, v -> val u = v.uppercase(); if (v != u) text = u }
        }
        val barcodeField = TextField(product?.barcode ?: "").apply {
            promptText = "1006"
            textProperty().addListener { _, _, v -> if (!v.matches(Regex("""\d*"""))) text = v.replace(Regex("""\D"""), "") }
        }
        // Rebuilds the size list from the variants with duplicates removed. Variants S/Blanco,
        // S/Celeste and M/Blanco give "S, M" here and "Blanco, Celeste" for colors.
        val sizesField = TextField(
            product?.let { csv(it.variants.mapNotNull { v -> v.size }) } ?: "",
        ).apply { promptText = "S, M, L, XL" }
        val colorsField = TextField(
            product?.let { csv(it.variants.mapNotNull { v -> v.color }) } ?: "",
        ).apply { promptText = "Blanco, Celeste" }

        // Optional image. With no selection, an edit keeps the current one.
        var chosenImage: File? = null
        // Preview box. Its content is replaced either by the existing image when it loads or by a
        // newly chosen file.
        val imagePreview = StackPane().apply {
            styleClass += "image-placeholder"
            minWidth = 72.0
            minHeight = 72.0
            maxWidth = 72.0
            maxHeight = 72.0
        }
        product?.imagePath?.let { path ->
            app.scope.launch {
                ProductImageHelper.load(app, path)?.let { showPreview(imagePreview, it) }
            }
        }
        val chooseImage = Ui.outlined(I.get("prod.f.imagen.elegir")).apply {
            setOnAction {
                val fc = FileChooser().apply {
                    title = I.get("prod.f.imagen.elegir")
                    extensionFilters += FileChooser.ExtensionFilter(
                        I.get("prod.f.imagen.filtro"), "*.png", "*.jpg", "*.jpeg", "*.webp",
                    )
                }
                // A cancelled chooser returns null, which leaves any earlier choice and its
                // preview as they were.
                fc.showOpenDialog(app.scene.window)?.let {
                    chosenImage = it
                    showPreview(imagePreview, Image(it.toURI().toString()))
                }
            }
        }

        val form = VBox(16.0).apply {
            children += editorField(I.get("prod.f.nombre"), nameField)
            children += HBox(16.0,
                editorField(I.get("prod.f.grupo"), groupBox).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                editorField(I.get("prod.f.marca"), brandBox).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            )
            children += HBox(16.0,
                VBox(4.0, priceLabel, priceField).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                editorField(I.get("prod.f.iva"), ivaBox).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            )
            children += editorField(I.get("prod.f.unidad"), unitBox)
            children += HBox(16.0,
                editorField(I.get("prod.f.sku"), skuField).apply { HBox.setHgrow(this, Priority.ALWAYS) },
                editorField(I.get("prod.f.barcode"), barcodeField).apply { HBox.setHgrow(this, Priority.ALWAYS) },
            )
            children += editorField(I.get("prod.f.talles"), sizesField)
            children += editorField(I.get("prod.f.colores"), colorsField)
            children += VBox(6.0,
                Label(I.get("prod.f.imagen")).apply { styleClass += "body2"; isWrapText = true },
                HBox(12.0, imagePreview, chooseImage).apply { alignment = Pos.CENTER_LEFT },
            )
            children += Ui.muted(I.get("prod.f.hint"), "body2").apply { isWrapText = true }
        }

        val cancel = Ui.outlined(I.get("common.cancel"))
        val save = Ui.contained(if (product == null) I.get("prod.crear") else I.get("prod.guardar"))
        // The returned handle is the only way the cancel, save and submit steps can close this
        // dialog.
        val handle = app.modal.show(
            if (product == null) I.get("prod.dialog.nuevo") else I.get("prod.dialog.editar"),
            form, listOf(cancel, save), width = 560.0,
        )
        cancel.setOnAction { handle.close() }

        // Builds the request from the current form values. The combos always have a selection,
        // because each one was preselected above.
        save.setOnAction {
            val req = ProductWriteRequest(
                name = nameField.text.trim(),
                groupId = groupBox.selectionModel.selectedItem.id,
                brandId = brandBox.selectionModel.selectedItem?.id,
                unit = unitBox.selectionModel.selectedItem.value,
                priceGuaranies = priceField.text.trim().ifBlank { "0" },
                ivaRate = ivaBox.selectionModel.selectedItem.wire,
                sku = skuField.text.trim(),
                barcode = barcodeField.text.trim(),
                sizes = sizesField.text.trim(),
                colors = colorsField.text.trim(),
            )
            // Only name, SKU and price are required; brand, barcode, sizes, colors and image can
            // stay empty.
            if (req.name.isEmpty() || req.sku.isEmpty() || priceField.text.isBlank()) {
                app.toast.show(I.get("prod.error.datos")); return@setOnAction
            }
            // The create/edit goes to the local queue (ProductOutbox).
            submit(product, req, chosenImage, handle)
        }
    }

    /**
     * Saves the form: queues the product's create/edit (and the photo, if
     * one was chosen) in the local queue and closes the dialog.
     */
    private fun submit(product: ProductDto?, req: ProductWriteRequest, image: File?, handle: ModalHost.Handle) {
        // A null id or an id of zero or less counts as having no server id, so the outbox receives
        // null for a local-only product.
        val serverId = product?.id?.takeIf { it > 0 }
        // When editing without a new photo, the existing imagePath is copied into the payload so
        // the current image is kept.
        val payload = if (image == null && product?.imagePath != null) {
            // no new photo: keeps the current image
            req.copy(imagePath = product.imagePath)
        } else req
        // When editing, the product's original SKU is passed rather than the SKU from the form.
        // The file path and mime type are null when no photo was chosen.
        ProductOutbox.upsert(
            serverId,
            product?.sku ?: req.sku,
            payload,
            image?.absolutePath,
            image?.let { contentType(it) },
        )
        // Re-reads the caches and rebuilds the list before the dialog closes.
        reload()
        handle.close()
        // The offline message takes precedence; otherwise the toast says whether the product was
        // created or updated.
        app.toast.show(
            when {
                app.offline.get() -> I.get("prod.guardado.pendiente")
                product == null -> I.get("prod.creado", req.name)
                else -> I.get("prod.actualizado")
            },
        )
        app.pushProducts()
    }

    /** Mime type from the chosen photo's extension. */
    private fun contentType(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }

    /** Builds the product's full payload (used by the queued delete). */
    private fun requestOf(p: ProductDto) = ProductWriteRequest(
        name = p.name,
        groupId = p.groupId,
        brandId = p.brandId,
        unit = p.unit,
        priceGuaranies = priceMajor(p),
        ivaRate = ivaWire(p),
        sku = p.sku,
        barcode = p.barcode ?: "",
        sizes = csv(p.variants.mapNotNull { it.size }),
        colors = csv(p.variants.mapNotNull { it.color }),
        imagePath = p.imagePath,
    )

    /**
     * Asks before deleting. The delete path depends on whether the product has a positive server
     * id.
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
            // With a server id the delete is queued; without one (a create not synced
            // yet) the pending create is removed from the local outbox.
            val id = product.id?.takeIf { it > 0 }
            // The queued delete carries the product's full payload, rebuilt by requestOf(),
            // alongside the id.
            if (id != null) ProductOutbox.delete(id, requestOf(product))
            else ProductOutbox.removeOfflineCreate(product.sku)
            reload()
            handle.close()
            app.toast.show(I.get("prod.eliminado"))
            app.pushProducts()
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────
    private fun groupName(id: Int) = groups.firstOrNull { it.id == id }?.name ?: "—"
    /**
     * Falls back to the raw unit code when the code is not in the options, and gives null when
     * unit is null.
     */
    private fun unitLabel(unit: String?) = units.firstOrNull { it.value == unit }?.label ?: unit
    /**
     * The price in minor units. priceMajor() divides it by 100 with truncation, so 8500050 becomes
     * "85000".
     */
    private fun priceMinor(p: ProductDto) = Money.parseScaled(p.price.amount)
    /**
     * Measured units get a suffix such as " /kg"; unit-priced products show only the amount.
     */
    private fun priceLabel(p: ProductDto) =
        Money.gs(priceMinor(p)) + if (Units.measured(p.unit)) " /${Units.short(p.unit)}" else ""
    /** Price in whole guaraníes (what the backend expects on edit). */
    private fun priceMajor(p: ProductDto) = (priceMinor(p) / 100).toString()
    /**
     * Any rate starting with "0.10" counts as 10%; every other rate is shown and sent as 5%.
     */
    private fun isTenPercent(p: ProductDto) = p.ivaRate.startsWith("0.10")
    private fun ivaLabel(p: ProductDto) = if (isTenPercent(p)) "10%" else "5%"
    /**
     * A null product gives "0.10", which is the default for the create dialog.
     */
    private fun ivaWire(p: ProductDto?) = if (p == null || isTenPercent(p)) "0.10" else "0.05"
    /**
     * distinct() keeps the first occurrence of each value, so the order follows the variants.
     */
    private fun csv(values: List<String>) = values.distinct().joinToString(", ")
    /**
     * Counts distinct sizes and distinct colors separately and joins whichever parts are present
     * with " · ". A product with no sizes and no colors shows "—".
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

    /**
     * Making min and max width equal gives the cell a fixed width. A minHeight of
     * NEGATIVE_INFINITY (USE_PREF_SIZE) lets wrapped labels make the row taller.
     */
    private fun col(node: Node, width: Double) = StackPane(node).apply {
        minWidth = width; minHeight = Double.NEGATIVE_INFINITY; maxWidth = width; alignment = Pos.CENTER_LEFT
    }
    /**
     * The product column takes the leftover width but never goes below 160 px.
     */
    private fun grow(node: Node) = StackPane(node).apply {
        alignment = Pos.CENTER_LEFT
        minWidth = 160.0
        HBox.setHgrow(this, Priority.ALWAYS)
    }

    /** Price label for the chosen unit ("…/kg", "…/g"…). */
    private fun editorPriceLabel(code: String?): String =
        if (code == null || !Units.measured(code)) I.get("prod.f.precio")
        else I.get("prod.f.precio.medida", Units.tag(code))

    /**
     * Puts a small caption above a form control. The price field does not use this, because its
     * caption changes with the unit.
     */
    private fun editorField(label: String, node: Node) =
        VBox(4.0, Label(label).apply { styleClass += "body2" }, node)

    /**
     * Replaces the preview content. The image is stretched to 72×72 without keeping its ratio, and
     * saturation -1 makes it grayscale.
     */
    private fun showPreview(preview: StackPane, image: Image) {
        preview.children.setAll(ImageView(image).apply {
            fitWidth = 72.0
            fitHeight = 72.0
            isPreserveRatio = false
            effect = ColorAdjust(0.0, -1.0, 0.0, 0.08) // grayscale with a little more contrast
        })
    }
}
