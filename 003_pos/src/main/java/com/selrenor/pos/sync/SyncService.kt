package com.selrenor.pos.sync

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log

/**
 * The merged sync. On success the cache is replaced with fresh data from the
 * API; on an offline failure the cached copy stays intact and the caller can
 * run off it.
 */
object SyncService {

    /** What the splash screen needs to know about one sync run. */
    data class Result(
        val online: Boolean,
        val error: String? = null,
    )

    /** Total steps of a full sync — drives the splash progress bar. */
    const val STEPS = 7

    /**
     * Runs a full sync, reporting each step to [onProgress](current, total,
     * label key). API and offline failures are caught: an unreachable backend
     * yields `Result(online = false)` so the caller can fall back to the cache.
     */
    suspend fun fullSync(
        api: ApiClient,
        onProgress: (current: Int, total: Int, labelKey: String) -> Unit = { _, _, _ -> },
    ): Result {
        // Steps replace caches one by one, so a failure midway leaves the earlier sections fresh
        // and the later ones as they were before the run.
        return try {
            onProgress(0, STEPS, "sync.step.catalog")
            val catalog = api.catalog()
            Caches.replaceCatalog(catalog.products, catalog.groups)

            onProgress(1, STEPS, "sync.step.stock")
            Caches.replaceStock(api.stock())

            onProgress(2, STEPS, "sync.step.branches")
            Caches.replaceBranches(api.branches())

            onProgress(3, STEPS, "sync.step.currencies")
            val currencies = api.currencies()
            Caches.replaceCurrencies(currencies.currencies, currencies.rates)

            // Sections the current role may not read — a 403 here just
            // leaves the previous cache untouched.
            onProgress(4, STEPS, "sync.step.users")
            runCatching403 { Caches.replaceUsers(api.users()) }

            onProgress(5, STEPS, "sync.step.accounts")
            runCatching403 { Caches.replaceAccounts(api.accounts()) }

            onProgress(6, STEPS, "sync.step.shift")
            runCatching403 { Caches.replaceShift(api.openShiftOrNull()) }

            // Reporting STEPS of STEPS fills the progress bar; the step calls before it report 0
            // through 6 of 7.
            onProgress(STEPS, STEPS, "sync.step.done")
            Result(online = true)
        } catch (e: OfflineException) {
            Log.warn("sync", "fullSync failed", e)
            // Only an offline failure reports online = false, the signal for the caller to run off
            // the cached copy.
            Result(online = false, error = e.message)
        } catch (e: ApiException) {
            Log.error("sync", "fullSync failed", e)
            // The backend answered but refused or errored, so online stays true and the error text
            // is shown instead of falling back to offline mode.
            Result(online = true, error = e.message)
        }
    }

    private inline fun runCatching403(block: () -> Unit) {
        try {
            block()
        } catch (e: ApiException) {
            // Only a 403 is skipped; any other status propagates to fullSync's ApiException
            // handler, which ends the whole sync.
            if (e.status != 403) throw e
            Log.debug("sync", "Skipped a section this role cannot read: ${e.message}")
        }
    }
}
