package com.selrenor.pos.ui.shell

import com.selrenor.pos.App
import javafx.scene.Parent

/**
 * A single navigation entry.
 */
data class NavItem(
    val id: String,
    val label: String,
    val permission: String?,
    /** Icon text shown for this item. */
    val icon: String,
    /** Builds the page for this item. */
    val build: (App, AppShell) -> Parent,
)
