package com.selrenor.pos.sales

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.InvoiceNumbering
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drains the sales outbox: each PENDING sale is sent with register-sale.
 *
 *  - success            → SENT, and the registered invoice number is recorded.
 *  - error below 500    → REJECTED and kept for manual reconciliation; the queue moves on.
 *  - offline / 5xx      → left PENDING, attempts bumped; the drain stops so the remaining
 *                         sales are sent in the order they were created.
 *
 * A single-flight guard means concurrent triggers never run two drains at once.
 */
object SalePusher {

    data class Result(val sent: Int, val failed: Int, val remaining: Int)

    private val running = AtomicBoolean(false)

    suspend fun drain(api: ApiClient, limit: Int = 100): Result {
        /**
         * compareAndSet claims the guard atomically, so only one caller gets past; the loser
         * reports the current pending count with zero sent and failed.
         */
        if (!running.compareAndSet(false, true)) {
            // Another drain is already in progress — let it do the work.
            return Result(0, 0, SalesOutbox.countPending())
        }
        var sent = 0
        var failed = 0
        try {
            for (sale in SalesOutbox.pending(limit)) {
                when (push(api, sale)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> {
                        // Keep order: stop here and let the next trigger continue.
                        failed++
                        break
                    }
                }
            }
        } finally {
            // Released in finally so an exception thrown mid-drain cannot leave the guard set and
            // block every later drain.
            running.set(false)
        }
        /**
         * Counted after the guard is released, so another drain may already be changing the
         * number.
         */
        val remaining = SalesOutbox.countPending()
        if (sent > 0 || failed > 0) Log.info("sales", "Outbox drain: sent=$sent failed=$failed remaining=$remaining")
        return Result(sent, failed, remaining)
    }

    private enum class Outcome { SENT, REJECTED, RETRY }

    private suspend fun push(api: ApiClient, sale: OutboxSale): Outcome {
        return try {
            val response = api.registerSale(sale.request)
            // Marked SENT before the counter is told, so a failure in observeRegistered cannot
            // cause the sale to be pushed twice.
            SalesOutbox.markSent(sale.clientUuid, response.invoice.invoiceNumber)
            // Let the local invoice counter know the number the server registered.
            InvoiceNumbering.observeRegistered(response.invoice.invoiceNumber)
            Outcome.SENT
        } catch (e: OfflineException) {
            SalesOutbox.markAttempt(sale.clientUuid, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // Only 500 and above are treated as transient; any lower status marks the sale
            // REJECTED for good.
            if (e.status >= 500) {
                SalesOutbox.markAttempt(sale.clientUuid, e.message)
                Outcome.RETRY
            } else {
                // The server refused the sale itself — keep the record and move on.
                Log.error("sales", "Sale ${sale.invoiceNumber} (${sale.clientUuid}) rejected: ${e.code} ${e.message}")
                SalesOutbox.markRejected(sale.clientUuid, "${e.code}: ${e.message}")
                Outcome.REJECTED
            }
        }
    }
}
