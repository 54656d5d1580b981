/*
 * Feeds ClasificacionScreen the cached brands as items, and counts a brand as in use while any
 * cached product has its id as brandId.
 */
package com.selrenor.pos.ui.catalog

import com.selrenor.pos.App
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.ui.shell.AppShell

class MarcasScreen(app: App, shell: AppShell) : ClasificacionScreen(app, shell, "mar") {
    override val entityName = "brand"
    override fun loadItems(): List<Item> = Caches.brands().map { Item(it.id, it.key, it.name) }
    override fun inUse(id: Int) = Caches.products().any { it.brandId == id }
}
