package com.selrenor.pos.ui.productos

import com.selrenor.pos.api.ProductGroupDto

/**
 * StringConverter that shows the group's `name`. `fromString` looks up the
 * group whose `name` matches.
 */
private class GroupStringConverter(private val screen: ProductosScreen) :
    javafx.util.StringConverter<ProductGroupDto>() {
    override fun toString(g: ProductGroupDto?): String = g?.name ?: ""
    /**
     * Returns null when no group name matches; with duplicate names, the first group in
     * screen.groups wins.
     */
    override fun fromString(s: String): ProductGroupDto? =
        screen.groups.firstOrNull { it.name == s }
}
