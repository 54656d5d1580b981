package com.selrenor.pos.sync

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.ClassificationSyncRequest
import com.selrenor.pos.api.CloseShiftRequest
import com.selrenor.pos.api.ClosureDto
import com.selrenor.pos.api.CustomerSyncRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.ProductSyncRequest
import com.selrenor.pos.api.ShiftDto
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.cache.ClassificationPayload
import com.selrenor.pos.cache.CustomerPayload
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.OutboxRow
import com.selrenor.pos.cache.ProductPayload
import com.selrenor.pos.cache.SalePayload
import com.selrenor.pos.cache.ShiftPayload
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.InvoiceNumbering
import com.selrenor.pos.model.Money
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Drains the [Outbox] to the server, in FIFO `id` order.
 *
 * Error policy per entry:
 *  - No connection at all: the drain stops there and the entry stays
 *     pending for the next cycle.
 *  - An [ApiException] while the server still answers the health check:
 *     the entry is retried, [RETRY_DELAY_MS] apart, until it reaches
 *     [MAX_ATTEMPTS] attempts, then it is marked `failed`. A failed CREATE
 *     also marks its entity's still-pending follow-up entries
 *     (modifies/deletes) as `failed`: with no `remoteId` to send, they
 *     could never reach the server.
 *  - Any other error marks the entry as `failed` right away.
 *
 * Only one cycle runs at a time ([running] guard): an overlapping call
 * returns at once and cannot transmit the same entry twice.
 */
object OutboxProcessor {

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    const val MAX_ATTEMPTS = 5
    private const val RETRY_DELAY_MS = 5_000L

    private val running = AtomicBoolean(false)

    /** Result of a drain: what was sent, what was discarded and what still waits. */
    data class Result(
        val sent: Int,
        val failed: List<OutboxRow>,
        val remaining: Int,
    )

    private enum class Step { SENT, FAILED, OFFLINE }

    /** Transmits pending entries in FIFO order. */
    suspend fun drain(api: ApiClient): Result {
        // A concurrent caller gets an empty result with only the current pending count and sends
        // nothing.
        if (!running.compareAndSet(false, true)) {
            return Result(0, emptyList(), Outbox.countPending())
        }
        try {
            var sent = 0
            val failed = mutableListOf<OutboxRow>()
            var from = 0
            while (true) {
                val row = Outbox.firstPending(from) ?: break
                when (processRow(api, row)) {
                    Step.SENT -> sent++
                    Step.FAILED -> failed += row
                    Step.OFFLINE -> break
                }
                // Advancing past the row even when it FAILED keeps one broken entry from blocking
                // the rest. On OFFLINE the loop has already broken, so the next cycle starts again
                // from the first pending entry.
                from = row.id // moved past this row, whatever its outcome
            }
            // Counted after the loop, so rows left by an OFFLINE stop and rows added during the
            // drain are included.
            val remaining = Outbox.countPending()
            if (sent > 0 || failed.isNotEmpty()) {
                Log.info("outbox", "drain: sent=$sent failed=${failed.size} remaining=$remaining")
            }
            return Result(sent, failed, remaining)
        } finally {
            running.set(false)
        }
    }

    private suspend fun processRow(api: ApiClient, row: OutboxRow): Step {
        // Starts from the attempts already stored, so the MAX_ATTEMPTS budget spans drain cycles.
        // A row that reached 4 attempts earlier gets only one more try here.
        var attempts = row.attempts
        while (true) {
            try {
                val returnedId = dispatch(api, row)
                // A create without a remote id: its pending siblings
                // (modify/delete) take over the id the server returned.
                if (row.action == "create" && row.remoteId == null && returnedId != null) {
                    // This runs before markSent so the follow-up entries already carry the server
                    // id when the loop reaches them later in this same drain.
                    Outbox.adoptRemoteId(row.entityName, row.localUuid, returnedId)
                }
                Outbox.markSent(row.id, returnedId)
                return Step.SENT
            } catch (e: OfflineException) {
                // No connection at all: not "this entry", "the whole link".
                return Step.OFFLINE
            } catch (e: ApiException) {
                // Before counting an attempt: is the LINK still alive? If
                // the ping fails, the ApiException is the fruit of a cut,
                // not of a response.
                if (!api.health()) return Step.OFFLINE
                attempts++
                val error = "${e.code}: ${e.message}"
                Outbox.bumpAttempt(row.id, error)
                // With MAX_ATTEMPTS = 5 and a fresh row, a persistent server error costs four 5 s
                // waits, about 20 s, before the row is marked failed.
                if (attempts >= MAX_ATTEMPTS) {
                    Log.error("outbox",
                        "${row.entityName}/${row.action} #${row.id} failed after $attempts attempts: $error")
                    Outbox.markFailed(row.id, error)
                    // Entries enqueued on top of a create that never synced
                    // have no remoteId to send, so they fail with it.
                    if (row.action == "create" && row.remoteId == null) {
                        Outbox.failPendingSiblings(row.entityName, row.localUuid, "create failed: $error")
                    }
                    return Step.FAILED
                }
                // The wait happens inside the cycle while the running flag stays set, so any
                // overlapping drain returns at once and never sends this row twice.
                delay(RETRY_DELAY_MS)
            } catch (e: CancellationException) {
                // A cancelled drain leaves the entry pending for the next cycle.
                throw e
            } catch (e: Exception) {
                Log.error("outbox", "${row.entityName}/${row.action} #${row.id} could not be sent", e)
                Outbox.markFailed(row.id, e.message ?: e.javaClass.simpleName)
                return Step.FAILED
            }
        }
    }

    /** @return the server's id for the entity, or `null` when it is not known. */
    private suspend fun dispatch(api: ApiClient, row: OutboxRow): Int? = when (row.entityName) {
        "product" -> sendProduct(api, row)
        "sale" -> sendSale(api, row)
        "category" -> sendClassification(api, row)
        "brand" -> sendClassification(api, row)
        "shift" -> sendShift(api, row)
        "customer" -> sendCustomer(api, row)
        else -> error("unknown outbox entity '${row.entityName}'")
    }

    private suspend fun sendSale(api: ApiClient, row: OutboxRow): Int {
        val p = json.decodeFromString<SalePayload>(row.payloadJson)
        val response = api.registerSale(p.request)
        // The server number is observed before the comparison, so local numbering follows the
        // server even when the printed number differs.
        InvoiceNumbering.observeRegistered(response.invoice.invoiceNumber)
        // The paper already printed stays as it is: a different invoice
        // number from the server is only logged, the local record is not
        // corrected.
        if (p.invoice.invoiceNumber != response.invoice.invoiceNumber) {
            Log.error("sales",
                "Server registered ${response.invoice.invoiceNumber} for a factura printed as " +
                    "${p.invoice.invoiceNumber} (${row.entityId})")
        }
        return response.sale.id
    }

    private suspend fun sendShift(api: ApiClient, row: OutboxRow): Int {
        val p = json.decodeFromString<ShiftPayload>(row.payloadJson)
        // Any op other than "OPEN" is treated as a close.
        if (p.op == "OPEN") {
            val request = json.decodeFromString<OpenShiftRequest>(p.requestJson)
            val opened = api.openShift(request)
            reconcileOpenedShift(p.resultJson, opened)
            return opened.id
        }
        val request = json.decodeFromString<CloseShiftRequest>(p.requestJson)
        val closure = api.closeShift(request)
        logClosureDiscrepancy(p.resultJson, closure)
        return closure.id
    }

    /**
     * If the cached shift is STILL the provisional local one (without id)
     * and the server opened the same instant: adopt the server's shift. If
     * the cache has changed (another shift on top), this open is history
     * and it changes nothing now.
     */
    private fun reconcileOpenedShift(localResultJson: String, opened: ShiftDto) {
        val local = runCatching { json.decodeFromString<ShiftDto>(localResultJson) }.getOrNull() ?: return
        val cached = Caches.shift() ?: return
        // An id of zero or less marks the provisional shift opened offline. Matching on openedAt
        // ensures only the shift this entry created is replaced.
        if (cached.id <= 0 && cached.openedAt == local.openedAt) Caches.replaceShift(opened)
    }

    /**
     * The server decides the closure difference; a mismatch with the one
     * shown locally is only *logged*.
     */
    private fun logClosureDiscrepancy(localResultJson: String, server: ClosureDto) {
        val local = runCatching { json.decodeFromString<ClosureDto>(localResultJson) }.getOrNull() ?: return
        // A value that cannot be parsed on either side skips the comparison silently, because a
        // mismatch cannot be proven.
        val localDiff = runCatching { Money.parseScaled(local.differencePyg) }.getOrNull()
        val serverDiff = runCatching { Money.parseScaled(server.differencePyg) }.getOrNull()
        if (localDiff != null && serverDiff != null && localDiff != serverDiff) {
            Log.warn("caja", "Closure server difference ${server.differencePyg} ≠ locally shown ${local.differencePyg}")
        }
    }

    /**
     * Uploads the product's local image first when it has no server path
     * yet, then syncs the product and updates the cache with the answer.
     */
    private suspend fun sendProduct(api: ApiClient, row: OutboxRow): Int? {
        val p = json.decodeFromString<ProductPayload>(row.payloadJson)
        val request = p.request
        var imagePath = request.imagePath
        p.imageFile?.let { localFile ->
            if (imagePath == null) {
                val file = File(localFile)
                if (file.exists()) {
                    imagePath = api.uploadProductImage(
                        request.sku, file.readBytes(), p.imageType ?: "image/png")
                }
            }
        }
        val deleted = row.action == "delete"
        // A delete goes through the same sync call with the deleted flag set. row.remoteId is null
        // for a create, which lets the server assign the id.
        val response = api.syncProduct(
            ProductSyncRequest(
                row.remoteId,
                request.name,
                request.groupId,
                request.brandId,
                request.unit,
                request.price,
                request.ivaRate,
                request.sku,
                request.barcode,
                request.sizes,
                request.colors,
                imagePath,
                row.createdAt,
                deleted,
            ),
        )
        val product = response.product
        if (deleted) {
            // The server may return no entity for a delete, so the id falls back to row.remoteId.
            // If both are null, the cache is left untouched.
            val remoteId = product?.id ?: row.remoteId
            if (remoteId != null) Caches.removeProduct(remoteId)
        } else {
            product?.let(Caches::upsertProduct)
        }
        // The id falls back to row.remoteId when the response holds no entity. A create with
        // neither id returns null, so no sibling adopts an id.
        return product?.id ?: row.remoteId
    }

    private suspend fun sendCustomer(api: ApiClient, row: OutboxRow): Int? {
        val request = json.decodeFromString<CustomerPayload>(row.payloadJson).request
        val deleted = row.action == "delete"
        val response = api.syncCustomer(
            CustomerSyncRequest(
                row.remoteId,
                request.name,
                request.docType,
                request.docNumber,
                request.phone,
                request.email,
                row.createdAt,
                deleted,
            ),
        )
        val customer = response.customer
        if (deleted) {
            val remoteId = customer?.id ?: row.remoteId
            if (remoteId != null) Caches.removeCustomer(remoteId)
        } else {
            customer?.let(Caches::upsertCustomer)
        }
        return customer?.id ?: row.remoteId
    }

    private suspend fun sendClassification(api: ApiClient, row: OutboxRow): Int? {
        val request = json.decodeFromString<ClassificationPayload>(row.payloadJson).request
        val deleted = row.action == "delete"
        val syncRequest = ClassificationSyncRequest(
            row.remoteId,
            request.name,
            request.key,
            row.createdAt,
            deleted,
        )
        // "category" and "brand" share a payload and request shape, and only the endpoint and
        // cache differ.
        if (row.entityName == "brand") {
            val brand = api.syncBrand(syncRequest).brand
            if (deleted) {
                val id = brand?.id ?: row.remoteId
                if (id != null) Caches.removeBrand(id)
            } else {
                brand?.let(Caches::upsertBrand)
            }
            return brand?.id ?: row.remoteId
        }
        val category = api.syncCategory(syncRequest).category
        if (deleted) {
            val id = category?.id ?: row.remoteId
            if (id != null) Caches.removeCategory(id)
        } else {
            category?.let(Caches::upsertCategory)
        }
        return category?.id ?: row.remoteId
    }
}
