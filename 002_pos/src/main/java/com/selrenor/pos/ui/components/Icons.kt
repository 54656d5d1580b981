package com.selrenor.pos.ui.components

import javafx.scene.control.Label

/**
 * Material Symbols glyph codepoints, painted with the CSS class `material-icon`.
 */
object Icons {
    /**
     * These are private-use codepoints, so they render as icons only in the Material Symbols font.
     */
    const val MENU = "\uE5D2"          // menu
    const val CLOSE = "\uE5CD"         // close
    const val LOGOUT = "\uE9BA"        // logout
    const val REFRESH = "\uE5D5"       // refresh
    const val DARK_MODE = "\uE51C"     // dark_mode
    const val LIGHT_MODE = "\uE518"    // light_mode
    const val GRID_VIEW = "\uE9B0"     // grid_view
    const val VIEW_LIST = "\uE8EF"     // view_list
    const val CREDIT_CARD = "\uE870"   // credit_card
    const val PRINT = "\uE8AD"         // print
    const val POINT_OF_SALE = "\uF17E" // point_of_sale
    const val LOCK = "\uE897"          // lock
    const val LOCK_OPEN = "\uE898"     // lock_open
    const val INPUT = "\uE890"         // input
    const val OUTPUT = "\uEBBE"        // output
    const val PERSON = "\uE7FD"        // person

    /**
     * The glyph shows only if the material-icon style class supplies that font. The inline size
     * overrides any stylesheet size; 18.0 gives "-fx-font-size: 18.0px;".
     */
    fun label(icon: String, size: Double = 18.0): Label =
        Label(icon).apply {
            styleClass.add("material-icon")
            style = "-fx-font-size: ${size}px;"
        }
}
