package com.selrenor.pos.customers

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CustomerSyncRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The outbound half of customer sync: pushes the pending rows of [CustomerOutbox]
 * to the server, one at a time, behind a re-entrancy guard.
 *
 * A network failure or a 5xx stops the drain (the row stays pending for the next
 * drain); any other API error rejects that row via [CustomerOutbox.markRejected]
 * and the drain moves on. The response's `customer` overwrites the local cache.
 */
object CustomerPusher {

    data class Result(val sent: Int, val failed: Int, val remaining: Int)

    private val running = AtomicBoolean(false)

    suspend fun drain(api: ApiClient): Result {
        /**
         * A second caller arriving mid-drain gets zero counts and the current pending total
         * instead of waiting, so two drains never push the same row twice.
         */
        if (!running.compareAndSet(false, true)) return Result(0, 0, CustomerOutbox.countPending())
        var sent = 0
        var failed = 0
        try {
            for (entry in CustomerOutbox.pending()) {
                when (push(api, entry)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> { failed++; break }   // transient — stop; next drain retries.
                }
            }
        } finally {
            // Cleared in finally so a throw from push or the outbox never leaves the guard stuck
            // and blocks every later drain.
            running.set(false)
        }
        /**
         * Counted after the loop so rows skipped by a RETRY break are included in what is still
         * waiting.
         */
        val remaining = CustomerOutbox.countPending()
        /**
         * An empty outbox or a refused re-entry logs nothing, keeping idle polling quiet.
         */
        if (sent > 0 || failed > 0) {
            Log.info("clientes", "Customer outbox drain: sent=$sent failed=$failed remaining=$remaining")
        }
        return Result(sent, failed, remaining)
    }

    private enum class Outcome { SENT, REJECTED, RETRY }

    private suspend fun push(api: ApiClient, entry: CustomerPending): Outcome {
        return try {
            val response = api.syncCustomer(
                CustomerSyncRequest(
                    id = entry.serverId,
                    name = entry.request.name,
                    docType = entry.request.docType,
                    docNumber = entry.request.docNumber,
                    phone = entry.request.phone,
                    email = entry.request.email,
                    modifiedAt = entry.modifiedAt,
                    deleted = entry.op == "delete",
                ),
            )
            // The server's returned row overwrites our local cache; a delete
            // removes the customer by the returned id, or by the row's server id.
            if (entry.op == "delete") {
                (response.customer?.id ?: entry.serverId)?.let { Caches.removeCustomer(it) }
            } else if (response.customer != null) {
                Caches.upsertCustomer(response.customer)
            }
            // Only reached after the server accepted the row and the cache was updated; a throw
            // before this keeps the row pending.
            CustomerOutbox.remove(entry.id)
            Outcome.SENT
        } catch (e: OfflineException) {
            // OfflineException may carry no message, so a fixed reason is recorded for the
            // attempt.
            CustomerOutbox.markAttempt(entry.id, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // A 5xx stops the drain like an offline error and keeps the row for retry, while 4xx
            // and other statuses reject it for good.
            if (e.status >= 500) {   // 5xx — retryable server hiccup.
                CustomerOutbox.markAttempt(entry.id, e.message)
                Outcome.RETRY
            } else {                 // any other reject — terminal for this row.
                Log.error("clientes", "Customer ${entry.docNumber} (${entry.localUuid}) rejected: ${e.code} ${e.message}")
                CustomerOutbox.markRejected(entry.id, "${e.code}: ${e.message}")
                Outcome.REJECTED
            }
        }
    }
}
