package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.ProductSyncRequest
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drains the [ProductOutbox] to the server.
 *
 * - **OK / applied.** The pending entry is deleted and the product cache is updated.
 * - **Routing by failure class:**
 *     offline  → retry; 5xx → retry; 4xx → mark rejected.
 *
 * One pass at a time ([running]).
 */
object ProductPusher {

    data class Result(val sent: Int, val failed: Int, val remaining: Int)

    private val running = AtomicBoolean(false)

    private enum class Outcome { SENT, REJECTED, RETRY }

    /**
     * Sends the pending products to the server. One pass at a time.
     */
    suspend fun drain(api: ApiClient): Result {
        // A concurrent caller gets sent=0, failed=0 and the current pending count instead of
        // waiting for the running drain.
        if (!running.compareAndSet(false, true)) {
            return Result(0, 0, ProductOutbox.countPending())
        }
        var sent = 0
        var failed = 0
        try {
            for (item in ProductOutbox.pending()) {
                when (push(api, item)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> {
                        // RETRY also counts as failed, so one offline or 5xx item ends the loop
                        // and later items stay pending untouched until the next drain.
                        failed++
                        break // no network / server down: stop; the queue is retried later
                    }
                }
            }
        } finally {
            // Reset in finally so an exception or cancellation inside push never leaves the pusher
            // locked.
            running.set(false)
        }
        // Counted after the loop, so it includes items that failed and were kept for retry.
        val remaining = ProductOutbox.countPending()
        if (sent > 0 || failed > 0) {
            Log.info("productos", "Product outbox drain: sent=$sent failed=$failed remaining=$remaining")
        }
        return Result(sent, failed, remaining)
    }

    private suspend fun push(api: ApiClient, item: ProductPending): Outcome {
        return try {
            // 1) If a local image is still pending, upload it now. If that fails for lack of network, the sync is not sent yet.
            var imagePath = item.request.imagePath
            val localImage = item.imageFile
            // The image is uploaded only when the request has no path yet; a missing local file
            // skips the upload and the sync still goes out without a path.
            if (localImage != null && imagePath == null) {
                val file = File(localImage)
                if (file.exists()) {
                    imagePath = api.uploadProductImage(item.request.sku, file.readBytes(), item.imageType ?: "image/png")
                }
            }

            // 2) Sync the product with server_id + modified_at.
            val resp = api.syncProduct(
                ProductSyncRequest(
                    id = item.serverId,
                    name = item.request.name,
                    groupId = item.request.groupId,
                    brandId = item.request.brandId,
                    unit = item.request.unit,
                    price = item.request.price,
                    ivaRate = item.request.ivaRate,
                    sku = item.request.sku,
                    barcode = item.request.barcode,
                    sizes = item.request.sizes,
                    colors = item.request.colors,
                    imagePath = imagePath,
                    modifiedAt = item.modifiedAt,
                    deleted = item.op == "delete",
                )
            )

            // 3) Reflect the result in the offline cache.
            val product = resp.product
            // A delete with neither a returned product nor a serverId leaves the cache untouched;
            // the server response id wins over the local serverId.
            if (item.op == "delete") {
                val removeId = product?.id ?: item.serverId
                if (removeId != null) Caches.removeProduct(removeId)
            } else if (product != null) {
                Caches.upsertProduct(product)
            }
            // Removed only after the cache is updated, so a cache failure leaves the item pending.
            ProductOutbox.remove(item.id)
            Outcome.SENT
        } catch (e: OfflineException) {
            ProductOutbox.markAttempt(item.id, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // Only 5xx is retried; any other ApiException status is treated as a permanent
            // rejection and the item is not resent.
            if (e.status >= 500) {
                ProductOutbox.markAttempt(item.id, e.message)
                Outcome.RETRY
            } else {
                Log.error("productos", "Product ${item.sku} (${item.localUuid}) rejected: ${e.code} ${e.message}")
                ProductOutbox.markRejected(item.id, "${e.code}: ${e.message}")
                Outcome.REJECTED
            }
        }
        // CancellationException is NOT caught: it propagates to cancel the work.
    }
}
