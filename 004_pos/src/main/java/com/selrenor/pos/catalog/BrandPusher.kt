package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.cache.Caches

/**
 * Dispatches the brand queue to the back office and reconciles the local cache with what it confirms.
 * The shared mechanism lives in [ClassificationPusher].
 */
object BrandPusher : ClassificationPusher(BrandOutbox, "marcas") {

    /**
     * Stores the canonical version the server confirms; on a delete, removes the brand from the
     * local cache (the id the server returns or, if none comes, the [ClassificationPending.serverId]).
     */
    override suspend fun apply(api: ApiClient, entry: ClassificationPending) {
        val r = api.syncBrand(requestOf(entry))
        // For a delete the server's returned id wins; the queued serverId is the fallback, and if
        // both are null nothing is removed from the cache.
        if (entry.op == "delete") (r.brand?.id ?: entry.serverId)?.let(Caches::removeBrand)
        else r.brand?.let(Caches::upsertBrand)
    }
}
