package com.selrenor.pos.sync

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.Caches

/**
 * Mirrors the server's catalog, stock, branch, currency, user, account and
 * open-shift data into the local cache. A 403 on the user, account or shift
 * endpoint is skipped; any other error ends the sync.
 */
object SyncService {

    data class Result(
        val online: Boolean,
        val error: String? = null,
    )

    suspend fun fullSync(api: ApiClient): Result {
        try {
            val catalog = api.catalog()
            // Each step writes its cache as soon as its call returns, so a failure part-way leaves
            // earlier caches updated and later ones untouched.
            Caches.replaceCatalog(catalog.products, catalog.groups)

            val stock = api.stock()
            Caches.replaceStock(stock)

            val branches = api.branches()
            Caches.replaceBranches(branches)

            val cur = api.currencies()
            Caches.replaceCurrencies(cur.currencies, cur.rates)

            // A 403 on these endpoints is ignored; other errors propagate.
            runCatching403 { Caches.replaceUsers(api.users()) }
            runCatching403 { Caches.replaceAccounts(api.accounts()) }
            // A null open shift is still passed on to replaceShift.
            runCatching403 { Caches.replaceShift(api.openShiftOrNull()) }

            return Result(true)
        } catch (e: OfflineException) {
            // Offline means the device is treated as not connected; caches keep whatever earlier
            // steps wrote.
            return Result(false, e.message)
        } catch (e: ApiException) {
            // Server reachable but a call failed — report online with the error
            return Result(true, e.message)
        }
    }

    private inline fun runCatching403(block: () -> Unit) {
        try {
            block()
        } catch (e: ApiException) {
            // Only a 403 is swallowed; any other ApiException is rethrown so fullSync reports it
            // and stops the remaining steps.
            if (e.status != 403) throw e
        }
    }
}
