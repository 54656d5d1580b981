package com.selrenor.pos.sync

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches
import com.selrenor.pos.diag.Log

/**
 * Full catalogue download — the baseline that makes the POS work with no signal.
 *
 * Each section is cached as it arrives, so even a partial sync leaves the register better
 * off than it started.
 *
 * Per-section 403s are tolerated: a role can read some of these endpoints but not others,
 * and the sync should not fail just because it lacks permission for one of them.
 */
object SyncService {

    data class Result(val online: Boolean, val error: String? = null)

    /**
     * Runs every sync step. [onProgress] is called as each step finishes so a UI can show a
     * live progress bar; it defaults to a no-op. [STEPS] is the total count — a step being
     * skipped for permission still counts as "done" so the bar always reaches the end.
     */
    suspend fun fullSync(
        api: ApiClient,
        onProgress: (done: Int, total: Int, label: String) -> Unit = { _, _, _ -> },
    ): Result = try {
        onProgress(0, STEPS, "sync.step.catalog")
        val catalog = api.catalog()
        // Catalog, stock, branches and currencies are not wrapped in runCatching403, so a 403 on
        // any of them aborts the sync with online = true.
        Caches.replaceCatalog(catalog.products, catalog.groups)

        onProgress(1, STEPS, "sync.step.stock")
        Caches.replaceStock(api.stock())

        onProgress(2, STEPS, "sync.step.branches")
        Caches.replaceBranches(api.branches())

        onProgress(3, STEPS, "sync.step.company")
        runCatching403 { Caches.replaceCompany(api.company()) }

        onProgress(4, STEPS, "sync.step.currencies")
        val currencies = api.currencies()
        Caches.replaceCurrencies(currencies.currencies, currencies.rates)

        onProgress(5, STEPS, "sync.step.users")
        runCatching403 { Caches.replaceUsers(api.users()) }

        onProgress(6, STEPS, "sync.step.accounts")
        runCatching403 { Caches.replaceAccounts(api.accounts()) }

        onProgress(7, STEPS, "sync.step.shift")
        runCatching403 { Caches.replaceShift(api.openShiftOrNull()) }

        // Reporting STEPS (8) here is what lets the bar reach the end; steps 0 through 7 are
        // reported before each section starts, not after it finishes.
        onProgress(8, STEPS, "sync.step.done")
        Result(online = true)
    } catch (e: OfflineException) {
        // A network failure mid-sync is still an "offline" outcome, not a server error.
        Log.warn("sync", "fullSync failed", e)
        // Sections replaced before the network dropped are kept, since each replace call already
        // ran.
        Result(online = false, error = e.message)
    } catch (e: ApiException) {
        Log.error("sync", "fullSync failed", e)
        // The server answered, so the register is still treated as online; sections cached before
        // the failure stay in place.
        Result(online = true, error = e.message)
    }

    /** Total number of steps [fullSync] reports progress over. */
    const val STEPS = 8

    /** Swallows a 403 (section this role cannot read); every other error still propagates. */
    private inline fun runCatching403(block: () -> Unit) {
        try {
            block()
        } catch (e: ApiException) {
            // Only a 403 is swallowed; any other status is rethrown to fullSync, so a 500 or 404
            // in one of these sections still ends the whole sync.
            if (e.status != 403) throw e
            Log.debug("sync", "Skipped a section this role cannot read: ${e.message}")
        }
    }
}
