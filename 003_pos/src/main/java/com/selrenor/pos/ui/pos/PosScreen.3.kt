/*
 * Builds the point-of-sale product rows and keeps the cart and payments in memory for this screen.
 * A row button or a scanned code leads to pickProduct, which opens a variant picker when there are
 * several real variants, a centimetre dialog for per-metre products, or otherwise adds one unit
 * through addToCart. addToCart merges lines by variant id and then calls refreshCart. Per-metre
 * quantities are held in centimetres, so line totals divide by 100. The total, paid, remaining and
 * change amounts are recomputed from the cart and payments lists on every call.
 */
package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.ImageCache
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

class PosScreen(private val app: App) {

    private val products: MutableList<PosProduct> = mutableListOf()

    /**
     * Holds at most one line per variant id, because addToCart merges repeats; qty counts units,
     * or centimetres for per-metre products.
     */
    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()

    private val scanField = TextField()

    // ───────── Lists / grid ─────────

    /** One row of the product list: image, name + meta, unit/size tags and price. */
    private fun productRow(p: PosProduct): Node {
        val image = StackPane().apply {
            styleClass += "image-placeholder"
            setMinSize(52.0, 40.0)
            setMaxSize(52.0, 40.0)
        }
        // The thumbnail loads in a coroutine on app.scope, so the placeholder shows until
        // ImageCache returns, and a null result leaves the placeholder in place.
        p.dto.imagePath?.let { path ->
            app.scope.launch {
                ImageCache.load(app.api, path)?.let { img ->
                    image.children.setAll(
                        ImageView(img).apply {
                            fitWidth = 52.0
                            fitHeight = 40.0
                            isPreserveRatio = false
                            // Desaturated thumbnail (saturation -1), slightly lightened.
                            effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)
                        },
                    )
                }
            }
        }

        val text = VBox(2.0).apply {
            children += Label(p.name).apply { styleClass += listOf("bold", "body2") }
            children += Ui.muted(p.dto.sku, "caption")
        }

        val price = priceLabel(p).apply {
            minWidth = 110.0
            maxWidth = Double.MAX_VALUE
            alignment = Pos.CENTER_RIGHT
        }

        val row = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            children += image
            children += text.also { HBox.setHgrow(it, Priority.ALWAYS) }
            children += HBox(4.0).apply {
                alignment = Pos.CENTER
                children += productTags(p)
            }
            children += price
        }

        return Button().apply {
            styleClass.setAll("product-row")
            graphic = row
            maxWidth = Double.MAX_VALUE
            // Ties the row's preferred width to the button's width less 26, so the row resizes
            // with the button.
            row.prefWidthProperty().bind(widthProperty().subtract(26.0))
            setOnAction { pickProduct(p) }
        }
    }

    /**
     * Appends the per-metre suffix only when the unit is exactly "meter".
     */
    private fun priceLabel(p: PosProduct): Label =
        Label(Money.gs(p.priceMinor) + (if (p.unit == "meter") I.get("pos.pormetro") else "")).apply {
            styleClass += listOf("xbold", "body2")
        }

    /** Grid tags: the product's unit/measure + the number of sizes if there is more than one. */
    private fun productTags(p: PosProduct): List<Node> {
        val out = mutableListOf<Node>()
        out += Ui.tag(
            when (p.unit) {
                "meter" -> I.get("pos.unit.metro")
                "set" -> I.get("pos.unit.juego")
                else -> I.get("pos.unit.unidad")
            },
            "neutral",
        )
        // Default variants are not counted, so the size tag appears only with two or more real
        // variants. With variants sized S, M and M it shows 2. If no variant has a size, it falls
        // back to the full variant count, including the default.
        val realVariants = p.dto.variants.count { !it.isDefault }
        if (realVariants > 1) {
            val sizes = p.dto.variants.mapNotNull { it.size }.distinct().size
            out += Ui.tag(I.get("pos.talles", if (sizes > 0) sizes else p.dto.variants.size), "accent")
        }
        return out
    }

    private fun pickProduct(p: PosProduct) {
        val realVariants = p.dto.variants.filter { !it.isDefault }

        // Several sizes / variants → selection dialog.
        if (realVariants.size > 1) {
            showVariantPicker(p, realVariants)
            return
        }

        // The one real variant is used if there is one, else the first (default) variant; a product
        // with no variants does nothing.
        val v = realVariants.singleOrNull() ?: p.dto.variants.firstOrNull() ?: return
        // Per metre, no size → centimetre dialog.
        if (p.unit == "meter") {
            showCmDialog(p, v)
            return
        }
        addToCart(p, v, 1)
    }

    private fun addToCart(p: PosProduct, v: VariantDto, qty: Int) {
        // Matching is by variant id only, so the existing line keeps its original product.
        val existing = cart.firstOrNull { it.variant.id == v.id }
        if (existing != null) {
            existing.qty += qty
        } else {
            cart += CartLine(p, v, qty)
        }
        refreshCart()
    }

    // ───────── Barcode ─────────
    private fun handleScan() {
        val code = scanField.text.trim()
        // The field is cleared before the empty check, so whitespace-only input is discarded as
        // well.
        scanField.clear()
        if (code.isEmpty()) return
        // 1) barcode of a variant
        for (p in products) {
            val v = p.dto.variants.firstOrNull { it.barcode == code }
            if (v != null) {
                // A scanned per-metre variant adds 100 cm, meaning one metre, without opening the
                // centimetre dialog.
                addToCart(p, v, if (p.unit == "meter") 100 else 1)
                return
            }
        }
        // 2) barcode or SKU of the product
        val p = products.firstOrNull { it.dto.barcode == code || it.dto.sku == code.uppercase() }
        if (p != null) pickProduct(p) else app.toast.show(I.get("pos.notfound", code))
    }

    // ───────── Totals / payments ─────────
    /** Total of one line. */
    private fun lineTotalMinor(line: CartLine): Long =
        if (line.product.unit == "meter") line.product.priceMinor * line.qty / 100
        else line.product.priceMinor * line.qty

    /** Gross total of the cart. */
    private fun totalMinor(): Long = cart.sumOf { lineTotalMinor(it) }

    private fun paidMinor(): Long = payments.sumOf { it.amountGsMinor }

    /**
     * Clamped at zero: with a total of 10000 and 12000 paid, remaining is 0 while changeMinor
     * gives 2000.
     */
    private fun remainingMinor(): Long = (totalMinor() - paidMinor()).coerceAtLeast(0L)

    /** Change = paid − total, clamped at 0. */
    private fun changeMinor(): Long = (paidMinor() - totalMinor()).coerceAtLeast(0L)

    /**
     * A per-metre qty of 150 shows as "150 cm". lineTotalMinor bills it as 1.5 metres: 5000 × 150
     * / 100 = 7500, with integer division truncating any remainder.
     */
    private fun qtyLabel(line: CartLine): String =
        if (line.product.unit == "meter") "${line.qty} cm" else "${line.qty}"
}
