package com.selrenor.pos.ui.shell

/**
 * Groups a [NavItem] list under a labelled header.
 */
data class NavGroup(
    val label: String,
    val permission: String?,
    val items: List<NavItem>,
)
