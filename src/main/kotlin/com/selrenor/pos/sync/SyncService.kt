package com.selrenor.pos.sync

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Full data refresh: pulls the catalog, stock, branches, company, currencies,
 * users, accounts, customers and current shift into the local caches.
 */
object SyncService {

    /** Result of a full sync attempt. `online = true` means the server answered. */
    data class Result(val online: Boolean, val error: String? = null)

    /** Number of progress steps ([fullSync] reports 0..[STEPS]). */
    const val STEPS = 9

    /**
     * Pulls everything the POS needs and writes it to the local caches.
     * Reports progress per section through [onProgress]
     * (step `0..`[STEPS], a short machine code — the caller localizes it).
     *
     * The network pulls run **in parallel**; the cache writes apply in one
     * fixed order as each response lands, so a slow parallel request never
     * cuts in front of a faster one. For company, users, accounts, customers
     * and shift, a role lacking the permission (403) skips that section
     * instead of failing the whole sync.
     */
    suspend fun fullSync(api: ApiClient, onProgress: (Int, Int, String) -> Unit = { _, _, _ -> }): Result =
        supervisorScope {
            // Every request starts before the first await, so total time is roughly the slowest
            // request rather than the sum of all nine. Under supervisorScope, a failed request
            // does not cancel its siblings; its failure surfaces only at its own await.
            val catalog = async { api.catalog() }
            val stock = async { api.stock() }
            val branches = async { api.branches() }
            val company = async { api.company() }
            val currencies = async { api.currencies() }
            val users = async { api.users() }
            val accounts = async { api.accounts() }
            val customers = async { api.customers() }
            val shift = async { api.openShiftOrNull() }
            // A failure stops at that section. Sections applied before it keep their new data, and
            // later sections keep their old cache. The scope still waits for the remaining
            // requests to finish before the Result is returned.
            try {
                onProgress(0, STEPS, "sync.step.catalog")
                catalog.await().let {
                    Caches.replaceCatalog(it.products, it.groups, it.brands)
                }
                onProgress(1, STEPS, "sync.step.stock")
                Caches.replaceStock(stock.await())
                onProgress(2, STEPS, "sync.step.branches")
                Caches.replaceBranches(branches.await())
                onProgress(3, STEPS, "sync.step.company")
                awaitGated(company) { Caches.replaceCompany(it) }
                onProgress(4, STEPS, "sync.step.currencies")
                currencies.await().let {
                    Caches.replaceCurrencies(it.currencies, it.rates)
                }
                onProgress(5, STEPS, "sync.step.users")
                awaitGated(users) { Caches.replaceUsers(it) }
                onProgress(6, STEPS, "sync.step.accounts")
                awaitGated(accounts) { Caches.replaceAccounts(it) }
                onProgress(7, STEPS, "sync.step.customers")
                awaitGated(customers) { Caches.replaceCustomers(it) }
                onProgress(8, STEPS, "sync.step.shift")
                awaitGated(shift) { Caches.replaceShift(it) }
                // Only a complete run reports step STEPS of STEPS, so a caller never sees 9/9
                // after a failure.
                onProgress(STEPS, STEPS, "sync.step.done")
                Result(online = true)
            } catch (e: OfflineException) {
                // No reachable server.
                Log.warn("sync", "fullSync failed", e)
                Result(online = false, error = e.message)
            } catch (e: ApiException) {
                // The server is reachable but a section failed.
                Log.error("sync", "fullSync failed", e)
                Result(online = true, error = e.message)
            } catch (e: Exception) {
                // Local failure while writing the caches: the server was
                // reached, so this is never reported as offline.
                Log.error("sync", "fullSync failed with a local error", e)
                // Exceptions without a message fall back to the class name, so error is never null
                // on this path.
                Result(online = true, error = e.message ?: e.javaClass.simpleName)
            }
        }

    /**
     * Applies one section in cache order. A 403 means this role cannot read
     * the section — skip it and keep the cache untouched; any other failure
     * fails the sync so a server error is never persisted.
     */
    private suspend inline fun <T> awaitGated(deferred: Deferred<T>, apply: (T) -> Unit) {
        try {
            // await rethrows the request's own failure here, which lets a 403 from the request be
            // caught and skipped.
            apply(deferred.await())
        } catch (e: ApiException) {
            // Any non-403 status is rethrown to fullSync and reported as online with an error,
            // leaving the remaining sections unapplied.
            if (e.status != 403) throw e
            Log.debug("sync", "Skipped a section this role cannot read: ${e.message}")
        }
    }
}
