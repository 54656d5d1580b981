package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.ProductGroupDto
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

class PosScreen(private val app: App) {

    // Search and group filter are applied locally to the loaded catalog.
    private val products: List<PosProduct> = emptyList()
    private val groups: List<ProductGroupDto> = emptyList()

    // [searchField]/[groupFilter] drive a local filter; [listView]/[productScroll] swap the
    // product panel between a TilePane (grid) and a VBox (list).
    private val gridPane = TilePane(10.0, 10.0).apply { prefTileWidth = 200.0 }
    private val listPane = VBox(2.0)
    private val productScroll = ScrollPane()
    private var listView = false
    private val searchField = TextField().apply { promptText = I.get("pos.search_prompt") }
    private var groupFilter: Int? = null // null → "Todos"

    /**
     * "Artículos" tab: a top bar (search field, group filter buttons and grid/list view toggle)
     * above the scrollable product area (grid of product cards or list of product rows).
     */
    private fun buildArticulos(): Node {
        val filterBar = FlowPane(8.0, 8.0).apply {
            searchField.minWidth = 240.0
            // Every text change re-runs the filter over the full loaded catalog.
            searchField.textProperty().addListener { _, _, _ -> renderProducts() }
            children += searchField
            // The "all" button carries a null id, which clears the group filter; the whole list is
            // passed to each handler so the selection highlight can be restyled across every
            // button.
            val groupButtons = listOf<Pair<Int?, Button>>(
                null to Button(I.get("pos.filtro.todos")),
            ) + groups.map { it.id to Button(it.name) }
            groupButtons.forEach { (id, b) ->
                b.setOnAction { onGroupSelected(id, groupButtons) }
                children += b
            }
            restyleGroupButtons(groupButtons)
        }
        // view toggle (cuadrícula/lista)
        val gridToggle = Button("\ue9b0").apply { tooltipText(this, I.get("pos.view.grid")) }
        val listToggle = Button("\ue8ef").apply { tooltipText(this, I.get("pos.view.list")) }
        gridToggle.setOnAction { onGridClicked(gridToggle, listToggle) }
        listToggle.setOnAction { onListClicked(gridToggle, listToggle) }
        restyleToggle(gridToggle, listToggle)

        // The same scroll pane is reused across calls, so its content must be set to whichever
        // pane matches the current view before the first render, or the toggle state and the shown
        // pane would disagree.
        productScroll.contentProperty().value = if (listView) listPane else gridPane
        val topBar = HBox(12.0).apply {
            alignment = Pos.TOP_LEFT
            HBox.setHgrow(filterBar, Priority.ALWAYS)
            children += filterBar
            children += HBox(0.0, gridToggle, listToggle)
        }

        renderProducts()
        VBox.setVgrow(productScroll, Priority.ALWAYS)
        return VBox(16.0, topBar, productScroll)
    }

    /** Re-render the product area from [products] applying the group + search filters, in the
     *  active view (grid tiles or list rows). */
    internal fun renderProducts() {
        // Trimmed and lowercased once so every keystroke compares against the precomputed
        // lowercase name and SKU; a blank field shows every product in the selected group.
        val q = searchField.text.trim().lowercase()
        // A product passes when it matches the group (any group if null) and, for a non-empty
        // query, its lowercased name or SKU contains the query, or its barcode does as is; a
        // missing barcode counts as empty and never matches a non-empty query.
        val filtered = products.filter { p ->
            (groupFilter == null || p.dto.groupId == groupFilter) &&
                (q.isEmpty() || p.nameLower.contains(q) || p.skuLower.contains(q) ||
                    (p.dto.barcode ?: "").contains(q))
        }
        // Only the active pane is refilled, so the hidden one keeps stale rows until the view is
        // switched and this runs again.
        if (listView) {
            listPane.children.setAll(filtered.map { productRow(it) })
        } else {
            gridPane.children.setAll(filtered.map { productCard(it) })
        }
    }

    /**
     * A product card: an `.image-placeholder` block above a panel with the name, "SKU · barcode",
     * the price and the product tags. The whole card is one `.product-card` button that runs the
     * product action on click.
     */
    private fun productCard(p: PosProduct): Node {
        val image = StackPane().apply {
            styleClass += "image-placeholder"
            minHeight = 96.0; maxHeight = 96.0
        }
        // Load the product image asynchronously; a card without an image path keeps the placeholder.
        p.dto.imagePath?.let { path -> app.scope.launch { loadProductImage(path, image) } }

        val info = VBox(2.0).apply {
            padding = Insets(8.0, 10.0, 8.0, 10.0)
            children += Label(p.name).apply {
                styleClass += listOf("bold", "body2"); isWrapText = true; minHeight = 34.0
                alignment = Pos.TOP_LEFT
            }
            // A missing barcode is shown as a dash so the caption keeps its "SKU · barcode" shape.
            children += Ui.muted("${p.dto.sku} \u00b7 ${p.dto.barcode ?: "\u2014"}", "caption")
            children += priceLabel(p)
            children += HBox(4.0).apply { children += productTags(p) }
        }
        return javafx.scene.control.Button().apply {
            styleClass.setAll("product-card")
            graphic = VBox(image, info).apply { prefWidth = 188.0 }
            // Unbounded max size lets the card stretch to fill its tile instead of keeping its
            // preferred size.
            alignment = Pos.TOP_LEFT; maxWidth = Double.MAX_VALUE; maxHeight = Double.MAX_VALUE
            setOnAction { onProductClicked(p) }
        }
    }

}
