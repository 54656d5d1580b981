package com.selrenor.pos.customers

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.CustomerSyncRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drains the customer outbox: sends each pending entry to the backend and
 * reconciles the returned customer back into the local cache.
 *
 *  * Success → upsert the returned customer into the cache (or remove it for
 *    a delete) and drop the entry.
 *  * Rejection (status below 500) → mark rejected; never auto-retried.
 *  * Offline / 5xx → record an attempt, keep the entry pending, and stop this
 *    pass.
 *
 * Reentrancy is guarded by [running].
 */
object CustomerPusher {

    data class Result(val sent: Int, val failed: Int, val remaining: Int)

    private enum class Outcome { SENT, REJECTED, RETRY }

    private val running = AtomicBoolean(false)

    suspend fun drain(api: ApiClient): Result {
        // A second concurrent caller returns at once with zero counts and the current pending
        // total, so two drains never push the same entry twice.
        if (!running.compareAndSet(false, true)) return Result(0, 0, CustomerOutbox.countPending())
        var sent = 0
        var failed = 0
        try {
            for (entry in CustomerOutbox.pending()) {
                when (push(api, entry)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> { failed++; break } // stop on network/server failure
                }
            }
        } finally {
            // Released in finally so an unexpected exception from push or the outbox cannot leave
            // the guard stuck and block every later drain.
            running.set(false)
        }
        // Counted after the guard is released, so it reflects entries left behind by a RETRY break
        // as well as rejected ones.
        val remaining = CustomerOutbox.countPending()
        if (sent > 0 || failed > 0) {
            Log.info("clientes", "Customer outbox drain: sent=$sent failed=$failed remaining=$remaining")
        }
        return Result(sent, failed, remaining)
    }

    private suspend fun push(api: ApiClient, entry: CustomerPending): Outcome {
        return try {
            val resp = api.syncCustomer(
                CustomerSyncRequest(
                    id = entry.serverId,
                    name = entry.request.name,
                    docType = entry.request.docType,
                    docNumber = entry.request.docNumber,
                    phone = entry.request.phone,
                    email = entry.request.email,
                    modifiedAt = entry.modifiedAt,
                    deleted = entry.op == "delete",
                )
            )

            // Success — mirror the returned row into the cache and drop the entry.
            if (entry.op == "delete") {
                (resp.customer?.id ?: entry.serverId)?.let { Caches.removeCustomer(it) }
            } else {
                // A success with no customer in the response still drops the entry; the cache is
                // simply not updated.
                resp.customer?.let { Caches.upsertCustomer(it) }
            }
            // Removal happens only after the cache is reconciled, so a failure in the cache step
            // leaves the entry pending.
            CustomerOutbox.remove(entry.id)
            Outcome.SENT
        } catch (e: OfflineException) {
            CustomerOutbox.markAttempt(entry.id, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // 5xx → server trouble, transient, retry. Anything below →
            // the payload was rejected; park it rather than retrying forever.
            if (e.status >= 500) {
                // Status 500 and above keeps the entry pending for a later pass; status 499 or
                // lower falls through to rejection.
                CustomerOutbox.markAttempt(entry.id, e.message)
                return Outcome.RETRY
            }
            Log.error(
                "clientes",
                "Customer ${entry.docNumber} (${entry.localUuid}) rejected: ${e.code} ${e.message}"
            )
            // Rejected entries stay in the outbox but no longer count as pending, so drain never
            // sends them again.
            CustomerOutbox.markRejected(entry.id, "${e.code}: ${e.message}")
            Outcome.REJECTED
        }
    }
}
