package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.cache.Caches

/**
 * Dispatches the category queue to the back office. A replica of [BrandPusher]: the shared
 * mechanism lives in [ClassificationPusher]; what differs here is the endpoint ([ApiClient.syncCategory]).
 */
object CategoryPusher : ClassificationPusher(CategoryOutbox, "categorias") {

    /**
     * Same contract as BrandPusher.apply: deletes drop the category from the cache, anything else
     * stores the confirmed version.
     */
    override suspend fun apply(api: ApiClient, entry: ClassificationPending) {
        val r = api.syncCategory(requestOf(entry))
        // When the response carries no category and the entry has no serverId, the cache is left
        // unchanged.
        if (entry.op == "delete") (r.category?.id ?: entry.serverId)?.let(Caches::removeCategory)
        else r.category?.let(Caches::upsertCategory)
    }
}
