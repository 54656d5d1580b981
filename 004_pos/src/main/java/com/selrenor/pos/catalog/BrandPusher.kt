package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.cache.Caches

/**
 * Despacha la cola de marcas contra el backoffice y reconcilia la caché local con lo que confirma.
 * El mecanismo compartido vive en [ClassificationPusher].
 */
object BrandPusher : ClassificationPusher(BrandOutbox, "marcas") {

    /**
     * Persiste la versión canónica que confirma el servidor; en un borrado retira de la caché local
     * la marca (id devuelto por el servidor o, si no viene, el [ClassificationPending.serverId]).
     */
    override suspend fun apply(api: ApiClient, entry: ClassificationPending) {
        val r = api.syncBrand(requestOf(entry))
        // For a delete the server's returned id wins; the queued serverId is the fallback, and if
        // both are null nothing is removed from the cache.
        if (entry.op == "delete") (r.brand?.id ?: entry.serverId)?.let(Caches::removeBrand)
        else r.brand?.let(Caches::upsertBrand)
    }
}
