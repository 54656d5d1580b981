/*
 * Names icon-font codepoints and builds labels that display one of them at a chosen pixel size.
 */
package com.selrenor.pos.ui.components

import javafx.scene.control.Label

/**
 * Icon font codepoints, shown through labels with the "material-icon" style class.
 */
object Icons {
    const val MENU          = "\uE5D2"
    const val CLOSE         = "\uE5CD"
    const val LOGOUT        = "\uE9BA"
    const val REFRESH       = "\uE5D5"
    const val SYNC          = "\uE627"
    const val DARK_MODE     = "\uE51C"
    const val LIGHT_MODE    = "\uE518"
    const val GRID_VIEW     = "\uE9B0"
    const val VIEW_LIST     = "\uE8EF"
    const val CREDIT_CARD   = "\uE870"
    const val PRINT         = "\uE8AD"
    const val POINT_OF_SALE = "\uF17E"
    const val LOCK          = "\uE897"
    const val LOCK_OPEN     = "\uE898"
    const val INPUT         = "\uE890"
    const val OUTPUT        = "\uEBBE"
    const val PERSON        = "\uE7FD"
    const val INVENTORY_2   = "\uE1A1"
    const val CATEGORY      = "\uE574"
    const val LABEL         = "\uE54E"
    const val ADD           = "\uE145"
    const val EDIT          = "\uE3C9"
    const val DELETE        = "\uE872"

    /**
     * The icon string becomes the label text, and the "material-icon" style class supplies the
     * icon font. With the default size the inline style is "-fx-font-size: 18.0px;", because the
     * Double prints with its decimal.
     */
    fun label(icon: String, size: Double = 18.0): Label =
        Label(icon).apply {
            styleClass.add("material-icon")
            // Assigning style replaces any earlier inline style on this label.
            style = "-fx-font-size: ${size}px;"
        }
}
