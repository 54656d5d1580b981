/*
 * Builds the articles panel of the point-of-sale screen: a filter bar with a search field, an
 * 'All' button and one button per product group, a grid/list toggle, and a scroll pane that shows
 * product cards or rows. Search edits and button clicks go to handler functions that receive this
 * screen. renderProducts rebuilds the visible pane from products, using the shared searchField,
 * groupFilter and listView state. The lateinit fields must all be set before buildArticulos runs,
 * because it reads each of them.
 */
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

class PosScreen {

    // ---- Articles panel ----

    lateinit var app: App
    private lateinit var searchField: TextField
    /**
     * When null, no group filter applies; otherwise only products whose dto.groupId equals this
     * value are shown.
     */
    private var groupFilter: Int? = null
    private lateinit var gridPane: TilePane
    /**
     * Chooses which pane renderProducts fills and which pane buildArticulos places in the scroll
     * pane.
     */
    private var listView = false
    private lateinit var listPane: VBox
    private lateinit var productScroll: ScrollPane
    private lateinit var products: List<PosProduct>
    private lateinit var groups: List<ProductGroupDto>

    private fun buildArticulos(): Node {
        val filterBar = FlowPane(8.0, 8.0).apply {
            children += searchField.apply {
                minWidth = 240.0
                textProperty().addListener { value, oldText, newText -> onSearchTextChanged(this@PosScreen, value, oldText, newText) }
            }

            // Product groups: 'All' + them.
            val groupButtons = listOf<Pair<Int?, Button>>(null to Button(I.get("pos.filtro.todos"))) +
                groups.map { g -> g.id to Button(g.name) }
            // A null id stands for 'All'. The whole list of id and button pairs goes to every
            // handler and to restyleGroupButtons.
            groupButtons.forEach { (id, b) ->
                b.setOnAction { onGroupSelected(this@PosScreen, id, groupButtons, it) }
                children += b
            }
            restyleGroupButtons(groupButtons, this@PosScreen)
        }

        val gridBtn = Button("\ue9b0").apply { tooltipText(I.get("pos.view.grid")) }
        val listBtn = Button("\ue8ef").apply { tooltipText(I.get("pos.view.list")) }
        gridBtn.setOnAction { onGridSelected(this, gridBtn, listBtn, it) }
        listBtn.setOnAction { onListSelected(this, gridBtn, listBtn, it) }
        restyleToggle(gridBtn, listBtn, this)
        // The scroll pane holds only one pane at a time, chosen by the current listView value.
        productScroll.content = if (listView) listPane else gridPane

        val topBar = HBox(12.0).apply {
            alignment = Pos.TOP_LEFT
            HBox.setHgrow(filterBar, Priority.ALWAYS)
            children += filterBar
            children += HBox(0.0, gridBtn, listBtn)
        }
        // Fills the chosen pane once before the panel is returned.
        renderProducts()
        VBox.setVgrow(productScroll, Priority.ALWAYS)
        return VBox(16.0, topBar, productScroll)
    }

    /** Renders the product view (grid or list) with the current filter (group + text). */
    fun renderProducts() {
        // A blank or whitespace-only query trims to empty, and an empty query matches every
        // product.
        val q = searchField.text.trim().lowercase()
        // A product must pass both the group test and the text test. Name and SKU compare without
        // regard to case, while the barcode is compared as is, with null treated as empty. For
        // example, the query ' AB ' becomes 'ab' and matches SKU 'AB-12'.
        val visible = products.filter { p ->
            (groupFilter?.let { p.dto.groupId == it } ?: true) &&
                (q.isEmpty() || p.name.lowercase().contains(q) || p.dto.sku.lowercase().contains(q) ||
                    (p.dto.barcode ?: "").contains(q))
        }
        // Only the pane for the current mode is refilled, so this must be called again after
        // listView changes.
        if (listView) {
            listPane.children.setAll(visible.map { productRow(it) })
        } else {
            gridPane.children.setAll(visible.map { productCard(it) })
        }
    }

    /** Product card for grid view: image placeholder + name, code, price and tags. */
    private fun productCard(p: PosProduct): Node {
        val image = StackPane().apply {
            styleClass += "image-placeholder"
            minHeight = 96.0; maxHeight = 96.0
        }
        // The image loads in app.scope and receives the placeholder, so the card is returned at
        // once, before its image arrives.
        p.dto.imagePath?.let { path ->
            app.scope.launch { loadProductImage(path, image) }
        }
        val info = VBox(2.0).apply {
            padding = Insets(8.0, 10.0, 8.0, 10.0)
            children += Label(p.name).apply {
                styleClass += listOf("bold", "body2"); isWrapText = true
                minHeight = 34.0                    // 2 lines for names
                alignment = Pos.TOP_LEFT
            }
            children += Ui.muted("${p.dto.sku} · ${p.dto.barcode ?: "—"}", "caption")
            children += priceLabel(p)
            children += HBox(4.0).apply { children.addAll(productTags(p)) }
        }
        return Button().apply {
            // Card style (CSS .product-card).
            styleClass.setAll("product-card")
            graphic = VBox(image, info).apply { prefWidth = 188.0 }
            alignment = Pos.TOP_LEFT
            // Unbounded maximum sizes let the button grow to fill its tile.
            maxWidth = Double.MAX_VALUE; maxHeight = Double.MAX_VALUE
            setOnAction { onProductClicked(this@PosScreen, p, it) }
        }
    }

}
