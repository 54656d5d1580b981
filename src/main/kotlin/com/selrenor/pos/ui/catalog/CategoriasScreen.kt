/*
 * Feeds ClasificacionScreen the cached categories as items, and counts a category as in use while
 * any cached product has its id as groupId.
 */
package com.selrenor.pos.ui.catalog

import com.selrenor.pos.App
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.ui.shell.AppShell

class CategoriasScreen(app: App, shell: AppShell) : ClasificacionScreen(app, shell, "cat") {
    override val entityName = "category"
    override fun loadItems(): List<Item> = Caches.categories().map { Item(it.id, it.key, it.name) }
    override fun inUse(id: Int) = Caches.products().any { it.groupId == id }
}
