package com.selrenor.pos.ui.productos

import com.selrenor.pos.App
import com.selrenor.pos.api.BrandDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.api.ProductWriteRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ImageCache
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.ProductPayload
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
import com.selrenor.pos.ui.components.Icons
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
import kotlinx.serialization.json.Json

/**
 * Product catalog: rows with thumbnail, name, SKU/barcode, group, unit,
 * variant summary, price, IVA and actions. Search + group filter on top;
 * "+ Nuevo producto" and "Editar" open the same modal with the full form.
 *
 * Data: read from the cache (Caches.products/groups/brands). Create, edit and
 * delete are queued in the Outbox and synced with drainOutbox().
 */
class ProductosScreen(private val app: App, private val shell: AppShell) {

  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  // Sale units, taken from Units.ALL. `value` is the code that goes in the
  // request; `label` the translated text for combos and rows.
  private data class UnitOption(val value: String, val label: String) {
    // The label is shown.
    override fun toString(): String = label
  }

  private val units = Units.ALL.map { UnitOption(it.code, I.get(it.labelKey)) }

  // IVA rates: `wire` is the string that goes in the request, `pretty` the
  // visible percentage.
  private data class IvaOption(val wire: String, val pretty: String) {
    // The percentage is shown.
    override fun toString(): String = pretty
  }
  private val ivas = listOf(IvaOption("0.10", "10%"), IvaOption("0.05", "5%"))

  // Data state
  private var products: List<ProductDto> = emptyList()
  private var groups: List<ProductGroupDto> = emptyList()
  private var brands: List<BrandDto> = emptyList()

  // Filter state
  private var query: String = ""
  private var groupFilter: Int? = null   // null = all

  // UI refs. refreshList() replaces the rows of listBox with setAll().
  private val listBox = VBox(8.0)
  private val countLabel = Ui.muted("", "body2")

  fun view(): Parent {
    reload()
    val root = VBox(20.0).apply { maxWidth = 1180.0 }

    root.children += Ui.pageHeader(
      eyebrow  = I.get("prod.eyebrow"),
      title    = I.get("prod.title"),
      subtitle = I.get("prod.subtitle"),
      action = Ui.iconButton(Icons.ADD, I.get("prod.nuevo"), style = "contained").also {
        it.styleClass += "new-action"
        it.setOnAction { openEditor(null) }
      },
    )
    root.children += filterBar()
    root.children += header()
    root.children += listBox
    return ScrollPane(root).apply { isFitToWidth = true }
  }

  /** Reloads the data store from the cache (does not touch the backend). Called when
   *  mounting the view and after create/edit/delete. */
  private fun reload() {
    products = Caches.products()
    groups = Caches.groups()
    brands = Caches.brands()
    refreshList()
  }

  /** Search + group chips. Search filters by name/SKU/barcode (case-insens). */
  private fun filterBar(): Node {
    val search = TextField().apply {
      promptText = I.get("prod.buscar")
      minWidth = 280.0
      // Every keystroke refilters and rebuilds all rows.
      textProperty().addListener { _, _, v -> query = v; refreshList() }
    }
    val chipsRow = HBox(8.0)
    // Group chips as buttons; the active one is contained and the rest outlined.
    // setAll replaces the whole style classes on each change.
    lateinit var redraw: () -> Unit
    val allBtn = Button(I.get("prod.filtro.todos")).apply {
      setOnAction { groupFilter = null; redraw() }
    }
    val groupBtns = groups.map { g ->
      Button(g.name).apply { setOnAction { groupFilter = g.id; redraw() } }
    }
    val allChips: List<Button> = listOf(allBtn) + groupBtns
    redraw = {
      allChips.forEachIndexed { i, b ->
        val active = if (i == 0) groupFilter == null else groupFilter == groups[i - 1].id
        // setAll replaces every style class, so any other class added to these buttons would be
        // dropped on each redraw.
        b.styleClass.setAll("button", if (active) "btn-contained" else "btn-outlined")
      }
      refreshList()
    }
    // The first redraw paints the initial active chip and also fills the list for the current
    // filter.
    redraw()
    chipsRow.children.setAll(allChips)

    return HBox(16.0).apply {
      alignment = Pos.CENTER_LEFT
      children += search
      children += chipsRow
      children += Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
      children += countLabel
    }
  }

  /** Products filtered by the bar (query + groupFilter). */
  private fun filtered(): List<ProductDto> {
    // The query is trimmed and lowercased once; barcode is compared without lowercasing because
    // the editor keeps it to digits.
    val q = query.trim().lowercase()
    return products.filter { p ->
      if (groupFilter != null && p.groupId != groupFilter) return@filter false
      // An empty or whitespace-only query keeps every product of the chosen group.
      if (q.isEmpty()) return@filter true
      p.name.lowercase().contains(q) ||
        p.sku.lowercase().contains(q) ||
        (p.barcode ?: "").contains(q)
    }
  }

  /** Kicker row of columns. The children have fixed widths (same as the card
   *  row) so the header stays vertically aligned. */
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
    children += col(Ui.kicker(I.get("prod.col.precio")).also { it.alignment = Pos.CENTER_RIGHT }, 120.0)
    children += col(Ui.kicker(I.get("prod.col.iva")), 56.0)
    children += col(Region(), 150.0)  // reserved for actions, aligned with the card
  }

  private fun refreshList() {
    val data = filtered()
    // The count shows filtered size against the full cached size, e.g. 3 of 40.
    countLabel.text = I.get("prod.count", data.size, products.size)
    val items: List<Node> = if (data.isEmpty()) {
      listOf(Ui.muted(I.get("prod.vacio"), "body2").apply { padding = Insets(24.0) })
    } else {
      data.map { productRow(it) }
    }
    listBox.children.setAll(items)
  }

  /** One product row: thumbnail + name/meta + group + unit + variants
   *  + price + IVA + edit/delete. Fixed widths on the text columns so
   *  it lines up with the header. */
  private fun productRow(p: ProductDto): Node {
    val thumb = StackPane().apply {
      styleClass += "image-placeholder"
      minWidth = 48.0; maxWidth = 48.0
      minHeight = 48.0; maxHeight = 48.0
    }
    // The thumbnail loads asynchronously; until it arrives, or if ImageCache.load returns null,
    // the placeholder stays. Like the editor preview, it is shown in greyscale.
    p.imagePath?.let { url ->
      app.scope.launch {
        ImageCache.load(app.api, url)?.let { img ->
          thumb.children.setAll(ImageView(img).apply {
            fitWidth = 48.0; fitHeight = 48.0
            // Ratio is not kept, so every thumbnail fills exactly 48x48 and rows stay aligned.
            isPreserveRatio = false
            effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)
          })
        }
      }
    }
    val text = VBox(2.0).apply {
      children += Label(p.name).also { it.styleClass += listOf("bold", "body2"); it.isWrapText = true }
    }
    val editBtn = Ui.iconButton(Icons.EDIT, I.get("prod.editar")).apply {
      styleClass += "edit-action"
      setOnAction { openEditor(p) }
    }
    val deleteBtn = Ui.iconButton(Icons.DELETE, I.get("prod.eliminar")).apply {
      styleClass += "delete-action"
      setOnAction { confirmDelete(p) }
    }
    return HBox(12.0).apply {
      styleClass += "bordered"
      padding = Insets(8.0, 12.0, 8.0, 12.0)
      alignment = Pos.CENTER_LEFT
      children += col(thumb, 56.0)
      children += grow(text)
      children += col(Ui.muted("${p.sku} · ${p.barcode ?: I.get("prod.sincodigo")}", "body2"), 150.0)
      children += col(Ui.tag(groupName(p.groupId)), 110.0)
      children += col(Label(unitLabel(p.unit)).also { it.styleClass += "body2"; it.isWrapText = true }, 150.0)
      children += col(Label(variantLabel(p)).also { it.styleClass += "body2" }, 120.0)
      children += col(Label(priceLabel(p)).also {
        it.styleClass += listOf("bold", "tnum")
        it.alignment = Pos.CENTER_RIGHT
        it.maxWidth = Double.MAX_VALUE
      }, 120.0)
      children += col(Label(ivaLabel(p)).also { it.styleClass += "body2" }, 56.0)
      children += col(HBox(4.0).apply { children.setAll(editBtn, deleteBtn) }, 150.0)
    }
  }

  /** Modal with the full form to create (product == null) or edit.
   *  Sizes and colours are edited as CSV. The chosen image is kept in
   *  [chosenImage] and travels in the payload on save. */
  private fun openEditor(product: ProductDto?) {
    // The editor needs at least one group, because a product must have a groupId and the combo
    // falls back to groups.first().
    if (groups.isEmpty()) {
      app.toast.show(I.get("prod.singrupos"))
      return
    }
    val name = TextField(product?.name ?: "").apply { promptText = I.get("prod.f.nombre.ph") }
    val groupCombo = ComboBox<ProductGroupDto>().apply {
      items.setAll(groups)
      converter = object : StringConverter<ProductGroupDto>() {
        override fun toString(g: ProductGroupDto?): String = g?.name ?: ""
        override fun fromString(s: String?): ProductGroupDto? = groups.firstOrNull { it.name == s }
      }
      // An unknown or missing groupId falls back to the first group rather than leaving the combo
      // empty.
      selectionModel.select(groups.firstOrNull { it.id == product?.groupId } ?: groups.first())
      maxWidth = Double.MAX_VALUE
    }
    // The leading null entry is the "no brand" choice, shown as a dash; a product without brandId
    // matches it.
    val brandItems: List<BrandDto?> = listOf(null) + brands
    val brandCombo = ComboBox<BrandDto?>().apply {
      items.setAll(brandItems)
      converter = object : StringConverter<BrandDto?>() {
        override fun toString(b: BrandDto?): String = b?.name ?: "—"
        override fun fromString(s: String?): BrandDto? = brands.firstOrNull { it.name == s }
      }
      selectionModel.select(brandItems.firstOrNull { it?.id == product?.brandId })
      maxWidth = Double.MAX_VALUE
    }
    // Price label: changes depending on whether the unit is measured (kg/g/l/ton) or not.
    val priceLabel = Label().apply { styleClass += "body2" }
    val unit = ComboBox<UnitOption>().apply {
      items.setAll(units)
      // An unknown unit code falls back to the first unit in Units.ALL.
      selectionModel.select(units.firstOrNull { it.value == product?.unit } ?: units.first())
      maxWidth = Double.MAX_VALUE
      // Recompute the label when the user changes the unit.
      selectionModel.selectedItemProperty().addListener { _, _, v ->
        priceLabel.text = priceLabelFor(v?.value)
      }
    }
    // Set the label once for the initial selection, since the listener only fires on later
    // changes.
    priceLabel.text = priceLabelFor(unit.selectionModel.selectedItem?.value)
    // The price field edits whole major units: a stored 85000.00 shows as 85000.
    val price = TextField(product?.let { priceMajor(it) } ?: "").apply {
      promptText = "85000"
      // Digits only: whole numbers in major currency.
      textProperty().addListener { _, _, v ->
        if (!v.matches(Regex("\\d*"))) text = v.replace(Regex("\\D"), "")
      }
    }
    val iva = ComboBox<IvaOption>().apply {
      items.setAll(ivas)
      // New products and any rate not starting with "0.10" map through ivaWire, so a new product
      // starts at 10%.
      selectionModel.select(ivas.firstOrNull { it.wire == ivaWire(product) } ?: ivas.first())
      maxWidth = Double.MAX_VALUE
    }
    val sku = TextField(product?.sku ?: "").apply {
      promptText = "TL-006"
      textProperty().addListener { _, _, v ->
        val up = v.uppercase()
        // Writing the uppercase text back re-fires the listener, which then sees no change and
        // stops.
        if (v != up) text = up
      }
    }
    val barcode = TextField(product?.barcode ?: "").apply {
      promptText = "1006"
      textProperty().addListener { _, _, v ->
        if (!v.matches(Regex("\\d*"))) text = v.replace(Regex("\\D"), "")
      }
    }
    // Sizes and colours are rebuilt from variants as de-duplicated CSV, so repeated sizes across
    // colours appear once.
    val sizes = TextField(product?.let { csv(it.variants.mapNotNull { v -> v.size }) } ?: "").apply {
      promptText = "S, M, L, XL"
    }
    val colors = TextField(product?.let { csv(it.variants.mapNotNull { v -> v.color }) } ?: "").apply {
      promptText = "Blanco, Celeste"
    }
    // Image: preview in a StackPane and FileChooser on the button.
    var chosenImage: File? = null
    val imagePreview = StackPane().apply {
      styleClass += "image-placeholder"
      minWidth = 72.0; maxWidth = 72.0
      minHeight = 72.0; maxHeight = 72.0
    }
    product?.imagePath?.let { url ->
      app.scope.launch { ImageCache.load(app.api, url)?.let { showPreview(imagePreview, it) } }
    }

    val chooseBtn = Ui.outlined(I.get("prod.f.imagen.elegir")).apply {
      setOnAction {
        val fc = FileChooser().apply {
          title = I.get("prod.f.imagen.elegir")
          extensionFilters += FileChooser.ExtensionFilter(I.get("prod.f.imagen.filtro"), "*.png", "*.jpg", "*.jpeg", "*.webp")
        }
        fc.showOpenDialog(app.scene.window)?.let { f ->
          chosenImage = f
          // The preview is built from a local file URI; the file itself is only read again when
          // the outbox sends it.
          val img = Image(f.toURI().toString())
          showPreview(imagePreview, img)
        }
      }
    }
    val imageField = VBox(6.0).apply {
      children += Label(I.get("prod.f.imagen")).also { it.styleClass += "body2"; it.isWrapText = true }
      val row = HBox(12.0).apply {
        alignment = Pos.CENTER_LEFT
        children += imagePreview
        children += chooseBtn
      }
      children += row
    }

    val body = VBox(16.0).apply {
      children += labeledField(I.get("prod.f.nombre"), name)
      children += HBox(16.0).apply {
        children += labeledField(I.get("prod.f.grupo"), groupCombo).also { HBox.setHgrow(it, Priority.ALWAYS) }
        children += labeledField(I.get("prod.f.marca"), brandCombo).also { HBox.setHgrow(it, Priority.ALWAYS) }
      }
      children += HBox(16.0).apply {
        children += VBox(4.0, priceLabel, price).also { HBox.setHgrow(it, Priority.ALWAYS) }
        children += labeledField(I.get("prod.f.iva"), iva).also { HBox.setHgrow(it, Priority.ALWAYS) }
      }
      children += labeledField(I.get("prod.f.unidad"), unit)
      children += HBox(16.0).apply {
        children += labeledField(I.get("prod.f.sku"), sku).also { HBox.setHgrow(it, Priority.ALWAYS) }
        children += labeledField(I.get("prod.f.barcode"), barcode).also { HBox.setHgrow(it, Priority.ALWAYS) }
      }
      children += labeledField(I.get("prod.f.talles"), sizes)
      children += labeledField(I.get("prod.f.colores"), colors)
      children += imageField
      children += Ui.muted(I.get("prod.f.hint"), "body2").also { it.isWrapText = true }
    }
    val cancel = Ui.outlined(I.get("common.cancel"))
    val save = Ui.contained(if (product == null) I.get("prod.crear") else I.get("prod.guardar"))
    val handle = app.modal.show(
      title = if (product == null) I.get("prod.dialog.nuevo") else I.get("prod.dialog.editar"),
      content = body,
      actions = listOf(cancel, save),
      maxWidth = 560.0,
    )
    cancel.setOnAction { handle.close() }
    save.setOnAction {
      // Blank price becomes "0" in the request, but the check below still rejects a blank price.
      val req = ProductWriteRequest(
        name = name.text.trim(),
        groupId = groupCombo.selectionModel.selectedItem.id,
        brandId = brandCombo.selectionModel.selectedItem?.id,
        unit = unit.selectionModel.selectedItem.value,
        price = price.text.trim().ifBlank { "0" },
        ivaRate = iva.selectionModel.selectedItem.wire,
        sku = sku.text.trim(),
        barcode = barcode.text.trim(),
        sizes = sizes.text.trim(),
        colors = colors.text.trim(),
      )
      // Local validation: name, SKU and price are required.
      if (req.name.isEmpty() || req.sku.isEmpty() || price.text.isBlank()) {
        app.toast.show(I.get("prod.error.datos"))
        return@setOnAction
      }
      // Write local-first: it is queued in the outbox.
      submit(product, req, chosenImage, handle)
    }
  }

  /** Write local-first via outbox. id > 0: product from the server (serverId);
   *  id < 0: pending outbox row (priorRowId = -id). The payload includes
   *  the image file; when editing without a new image the current one is kept. */
  private fun submit(product: ProductDto?, req: ProductWriteRequest, image: File?, handle: ModalHost.Handle) {
    // A positive id is a server row and goes as serverId; a negative id marks a pending outbox row
    // whose row id is its negation, e.g. id -7 gives priorRowId 7. Zero or null sets neither, so
    // the upsert is a create.
    val serverId = product?.id?.takeIf { it > 0 }
    val priorRowId = product?.id?.takeIf { it < 0 }?.let { -it }
    // Without a new file, keep the image the product already had.
    val effective = if (image == null) product?.imagePath?.let { req.copy(imagePath = it) } ?: req else req
    // The local path and MIME type are null when no file was chosen, so the payload carries only
    // the request in that case.
    val payload = ProductPayload(effective, image?.absolutePath, image?.let { contentType(it) })
    Outbox.enqueueUpsert("product", serverId = serverId, priorRowId = priorRowId,
      naturalKey = effective.sku, payloadJson = json.encodeToString(ProductPayload.serializer(), payload))
    // Reload from cache right after enqueueing so the list shows the pending write before any
    // sync; drainOutbox runs last so the modal is already closed when sync starts.
    reload()
    handle.close()
    app.toast.show(when {
      // Offline takes priority over the create or update message, because the write has only been
      // queued.
      app.offline.get() -> I.get("prod.guardado.pendiente")
      product == null -> I.get("prod.creado", req.name)
      else -> I.get("prod.actualizado")
    })
    app.drainOutbox()
  }

  /** MIME of the file for the multipart part of the image. */
  private fun contentType(f: File): String = when (f.extension.lowercase()) {
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"
    else -> "application/octet-stream"
  }

  /** Rebuilds the write-request from the cached row (for the delete payload). */
  private fun requestOf(p: ProductDto) = ProductWriteRequest(
    name = p.name, groupId = p.groupId, brandId = p.brandId, unit = p.unit,
    price = priceMajor(p), ivaRate = ivaWire(p), sku = p.sku, barcode = p.barcode ?: "",
    sizes = csv(p.variants.mapNotNull { it.size }), colors = csv(p.variants.mapNotNull { it.color }),
    imagePath = p.imagePath,
  )

  /** Confirms and queues the delete in the outbox. id > 0 → serverId;
   *  id < 0 → pending row (priorRowId = -id). */
  private fun confirmDelete(product: ProductDto) {
    val cancel = Ui.outlined(I.get("common.cancel"))
    val del = Ui.contained(I.get("prod.eliminar"))
    val handle = app.modal.show(
      title = I.get("prod.dialog.eliminar"),
      content = Label(I.get("prod.eliminar.confirmar", product.name)).also { it.isWrapText = true },
      actions = listOf(cancel, del),
    )
    cancel.setOnAction { handle.close() }
    del.setOnAction {
      // Same id split as in submit: positive ids go as serverId, negative ids become the pending
      // row id by negation.
      val serverId = product.id.takeIf { it > 0 }
      val priorRowId = product.id.takeIf { it < 0 }?.let { -it }
      // The delete payload is rebuilt from the cached row, so it carries the price in whole major
      // units and the IVA reduced to one of the two known rates.
      val payload = ProductPayload(requestOf(product))
      Outbox.enqueueDelete("product", serverId = serverId, priorRowId = priorRowId,
        payloadJson = json.encodeToString(ProductPayload.serializer(), payload))
      reload(); handle.close()
      app.toast.show(I.get("prod.eliminado"))
      app.drainOutbox()
    }
  }

  // ===================== helpers =====================
  private fun groupName(id: Int): String = groups.firstOrNull { it.id == id }?.name ?: "—"
  private fun unitLabel(unit: String): String {
    // Falls back to the raw code if it is not in the unit list.
    return units.firstOrNull { it.value == unit }?.label ?: unit
  }

  /** Stored price → minor units (cents). */
  private fun priceMinor(p: ProductDto): Long {
    // Money.parseScaled gives minor units; priceMajor divides by 100, which drops any cents, e.g.
    // 1234 becomes 12.
    return Money.parseScaled(p.price.amount)
  }
  private fun priceLabel(p: ProductDto): String =
    // For measured units the unit suffix is appended.
    Money.gs(priceMinor(p)) +
      (if (Units.measured(p.unit)) " /" + Units.short(p.unit) else "")
  private fun priceMajor(p: ProductDto): String = (priceMinor(p) / 100).toString()

  /**
   * Any rate other than one starting with "0.10" is treated and shown as 5%.
   */
  private fun isTenPercent(p: ProductDto): Boolean = p.ivaRate.startsWith("0.10")
  private fun ivaLabel(p: ProductDto): String = if (isTenPercent(p)) "10%" else "5%"
  private fun ivaWire(p: ProductDto?): String =
    if (p == null || isTenPercent(p)) "0.10" else "0.05"

  /**
   * distinct keeps the first occurrence order, so "M, S, M" becomes "M, S".
   */
  private fun csv(values: List<String>): String = values.distinct().joinToString(", ")
  /** Compact label of a row's variants (number of sizes · colours). */
  private fun variantLabel(p: ProductDto): String {
    val sizes = p.variants.mapNotNull { it.size }.distinct()
    val colors = p.variants.mapNotNull { it.color }.distinct()
    val parts = buildList {
      if (sizes.isNotEmpty()) add(I.get("prod.variantes.talles", sizes.size))
      if (colors.isNotEmpty()) add(I.get("prod.variantes.colores", colors.size))
    }
    // A product with no sized or coloured variants shows a dash.
    return if (parts.isEmpty()) "—" else parts.joinToString(" · ")
  }

  /** Fixed-width wrapper to align columns (header + each row). */
  private fun col(node: Node, width: Double): Node = StackPane(node).apply {
    // Fixed min and max widths must match between header and rows; changing one width misaligns
    // that column.
    minWidth = width; maxWidth = width
    minHeight = Region.USE_PREF_SIZE
    alignment = Pos.CENTER_LEFT
  }

  /** "grow" wrapper — takes the remaining space (the product name column). */
  private fun grow(node: Node): Node = StackPane(node).apply {
    alignment = Pos.CENTER_LEFT
    // The name column grows to fill the row but never shrinks below 160.
    minWidth = 160.0
    HBox.setHgrow(this, Priority.ALWAYS)
  }

  /** Text of the label above the Precio field for the chosen unit: for
   *  measured units it states the unit of measure; otherwise, "Precio". */
  private fun priceLabelFor(code: String?): String =
    if (code != null && Units.measured(code)) {
      I.get("prod.f.precio.medida", Units.tag(code))
    } else {
      I.get("prod.f.precio")
    }

  /** Wrap (label, field) in a VBox with the label on top — the standard form field pattern. */
  private fun labeledField(label: String, node: Node): VBox =
    VBox(4.0).apply {
      children += Label(label).also { it.styleClass += "body2" }
      children += node
    }

  /** Replaces the placeholder with an ImageView of the image, in greyscale. */
  private fun showPreview(preview: StackPane, img: Image) {
    val iv = ImageView(img).apply {
      fitWidth = 72.0; fitHeight = 72.0; isPreserveRatio = false
      // Saturation -1 renders the preview in greyscale; the stored image is unchanged.
      effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)  // saturation -1, contrast +0.08
    }
    preview.children.setAll(iv)
  }
}
