/*
 * Converts brands to display names and back for JavaFX, resolving text against the screen's
 * current brand list.
 */
package com.selrenor.pos.ui.productos

import com.selrenor.pos.api.BrandDto
import com.selrenor.pos.i18n.I
import javafx.util.StringConverter

internal class BrandStringConverter(private val screen: ProductosScreen) :
    StringConverter<BrandDto>() {
    /**
     * A null brand shows the localized no-brand label.
     */
    override fun toString(b: BrandDto?): String = b?.name ?: I.get("prod.f.marca.sin")
    /**
     * Matches exact names; the first duplicate wins, and unknown text yields null.
     */
    override fun fromString(s: String): BrandDto? = screen.brands.firstOrNull { it.name == s }
}
