package com.selrenor.pos.ui.pos

import com.selrenor.pos.App
import com.selrenor.pos.api.VariantDto
import com.selrenor.pos.cache.ImageCache
import com.selrenor.pos.i18n.I
import com.selrenor.pos.model.Money
import com.selrenor.pos.model.Units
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

class PosScreen(val app: App) {
    private val products = mutableListOf<PosProduct>()
    private val cart = mutableListOf<CartLine>()
    private val payments = mutableListOf<Payment>()

    private val scanField = TextField()

    private fun productRow(p: PosProduct): Node {
        val imgView = StackPane().apply {
            styleClass.add("image-placeholder")
            minWidth = 52.0; minHeight = 40.0; maxWidth = 52.0; maxHeight = 40.0
        }
        p.dto.imagePath?.let { rel ->
            app.scope.launch {
                // If the image fails to load, the placeholder stays as it is.
                val img = ImageCache.load(app.api, rel) ?: return@launch
                imgView.children.setAll(ImageView(img).apply {
                    fitWidth = 52.0; fitHeight = 40.0; isPreserveRatio = false
                    // Miniatura en escala de grises con un poco más de contraste.
                    effect = ColorAdjust(0.0, -1.0, 0.0, 0.08)
                })
            }
        }
        val text = VBox(2.0).apply {
            children += Label(p.name).apply { styleClass.addAll("bold", "body2") }
            children += Ui.muted(p.dto.sku, "caption")
        }
        val price = priceLabel(p).apply { minWidth = 110.0; maxWidth = Double.MAX_VALUE; alignment = Pos.CENTER_RIGHT }
        val row = HBox(12.0).apply {
            alignment = Pos.CENTER_LEFT
            children += imgView; children += text; HBox.setHgrow(text, Priority.ALWAYS)
            // Todas las etiquetas juntas y centradas.
            children += HBox(4.0).apply { alignment = Pos.CENTER; children += productTags(p) }
            children += price
        }
        return Button().apply {
            styleClass.setAll("product-row"); graphic = row; maxWidth = Double.MAX_VALUE
            // La fila sigue el ancho del botón, menos 26 px.
            row.prefWidthProperty().bind(widthProperty().subtract(26.0))
            setOnAction { pickProduct(p) }
        }
    }

    private fun priceLabel(p: PosProduct): Label = Label(
        Money.gs(p.priceMinor) +
            if (Units.measured(p.unit)) " /" + Units.short(p.unit) else ""
    ).apply { styleClass.addAll("xbold", "body2") }

    private fun productTags(p: PosProduct): List<Node> = buildList {
        add(Ui.tag(Units.tag(p.unit), "neutral"))
        // The tag appears only with two or more non-default variants, the same rule that opens the
        // variant picker.
        if (p.dto.variants.count { !it.isDefault } > 1) {
            // Counts distinct sizes; when no variant has a size, the variant count is shown
            // instead.
            val n = p.dto.variants.mapNotNull { it.size }.distinct().size
            add(Ui.tag(I.get("pos.talles", if (n > 0) n else p.dto.variants.size), "accent"))
        }
    }

    // --- adding products -------------------------------------------------

    private fun pickProduct(p: PosProduct) {
        val variants = p.dto.variants.filter { !it.isDefault }
        if (variants.size > 1) {
            showVariantPicker(p, variants) // hay varios talles: hay que elegir cuál
            return
        }
        // With at most one non-default variant, the first variant is used, default or not; a
        // product with no variants does nothing.
        val variant = p.dto.variants.firstOrNull() ?: return
        when {
            Units.usesCmKeypad(p.unit) -> showCmDialog(p, variant)
            Units.measured(p.unit) -> showAmountDialog(p, variant)
            else -> addToCart(p, variant, 1)
        }
    }

    private fun addToCart(p: PosProduct, variant: VariantDto, qty: Int) {
        // Lines merge by variant id, so scanning or picking the same variant again raises the
        // quantity instead of adding a line.
        val existing = cart.find { it.variant.id == variant.id }
        if (existing != null) existing.qty += qty else cart += CartLine(p, variant, qty)
        refreshCart()
    }

    /** Código de barras: busca el variant y lo agrega directo; si no, busca el producto por código o SKU. */
    private fun handleScan() {
        val code = scanField.text.trim()
        // The field is cleared before matching so the next scan starts empty even when this code
        // is not found.
        scanField.clear()
        if (code.isEmpty()) return
        for (p in products) {
            val v = p.dto.variants.find { it.barcode == code }
            if (v != null) {
                // A granel un escaneo es 1 unidad de medida (100 centésimas); el resto, 1 unidad.
                addToCart(p, v, if (Units.measured(p.unit)) 100 else 1)
                return
            }
        }
        // Sin variant: se busca el producto por su código de barras o su SKU.
        products.find { it.dto.barcode == code || it.dto.sku == code.uppercase() }
            ?.let { pickProduct(it); return }
        app.toast.show(I.get("pos.notfound", code))
    }

    /**
     * For measured units qty is in hundredths, so 1 250-minor price × 150 (1,5 units) / 100 = 1
     * 875; integer division drops any fraction of a minor unit.
     */
    private fun lineTotalMinor(l: CartLine) =
        if (Units.measured(l.product.unit)) l.product.priceMinor * l.qty / 100
        else l.product.priceMinor * l.qty

    private fun totalMinor() = cart.sumOf { lineTotalMinor(it) }
    private fun paidMinor() = payments.sumOf { it.amountGsMinor }
    /**
     * Remaining and change are both floored at zero, so at most one of them is positive at a time.
     */
    private fun remainingMinor() = (totalMinor() - paidMinor()).coerceAtLeast(0)
    private fun changeMinor() = (paidMinor() - totalMinor()).coerceAtLeast(0)

    private fun qtyLabel(l: CartLine): String = when {
        // En metros la cantidad se muestra en centímetros.
        l.product.unit == "meter" -> "${l.qty} cm"
        Units.measured(l.product.unit) -> "${fmtAmount(l.qty)} ${Units.short(l.product.unit)}"
        else -> "${l.qty}"
    }

    /**
     * Splits hundredths into whole and decimal part with a comma separator: 150 -> "1,5", 105 ->
     * "1,05", 200 -> "2".
     */
    private fun fmtAmount(hundredths: Int): String {
        val whole = hundredths / 100
        val frac = hundredths % 100
        return if (frac == 0) "$whole" else "$whole,${"$frac".padStart(2, '0').trimEnd('0')}"
    }

}
