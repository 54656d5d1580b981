package com.selrenor.pos.sales

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import com.selrenor.pos.model.InvoiceNumbering
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drains [SalesOutbox] in order, one attempt per sale per pass.
 *
 * Outcome of each outboxed sale:
 * - accepted -> SENT + the assigned invoice number observed
 *   ([InvoiceNumbering.observeRegistered]).
 * - rejected by the backend (status below 500) -> REJECTED: it leaves the
 *   outbox and is logged as an error, so later sales aren't blocked by it.
 * - offline or 5xx -> stays and retries next pass. This also stops the pass.
 *
 * Reentrancy guard: overlapping passes return immediately.
 */
object SalePusher {
    private val running = AtomicBoolean(false)

    /**
     * @return the number sent, the number rejected or parked for retry, and
     * the total still pending after this pass.
     */
    suspend fun drain(api: ApiClient, limit: Int = 100): Result {
        // Only the caller that flips the flag from false to true runs the loop. Overlapping
        // callers get 0 sent, 0 failed and the current pending count.
        if (!running.compareAndSet(false, true)) {
            return Result(0, 0, SalesOutbox.countPending())
        }
        var sent = 0
        var failed = 0
        try {
            for (sale in SalesOutbox.pending(limit)) {
                // A RETRY breaks out of the loop, so later sales are never sent ahead of an
                // earlier one that is still waiting.
                when (push(api, sale)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> { failed++; break } // wait for next pass
                }
            }
        } finally {
            // The flag is released even if pending() or push throws. Without this, every later
            // drain would return early.
            running.set(false)
        }
        val remaining = SalesOutbox.countPending()
        // Only passes that did something are logged, so idle passes leave no log lines.
        if (sent > 0 || failed > 0) {
            Log.info("sales", "Outbox drain: sent=$sent failed=$failed remaining=$remaining")
        }
        return Result(sent = sent, failed = failed, remaining = remaining)
    }

    data class Result(val sent: Int, val failed: Int, val remaining: Int)

    private enum class Outcome { SENT, REJECTED, RETRY }

    private suspend fun push(api: ApiClient, sale: OutboxSale): Outcome {
        return try {
            val response = api.registerSale(sale.request)
            // Stores the number from the backend's response, which can differ from
            // sale.invoiceNumber.
            SalesOutbox.markSent(sale.clientUuid, response.invoice.invoiceNumber)
            // The invoice number is now consumed: the counter moves past it.
            InvoiceNumbering.observeRegistered(response.invoice.invoiceNumber)
            Outcome.SENT
        } catch (e: OfflineException) {
            // Connection dropped: leave the sale for the next pass.
            SalesOutbox.markAttempt(sale.clientUuid, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // 5xx errors are treated as transient and the sale is kept. Any lower status is final.
            if (e.status >= 500) {
                SalesOutbox.markAttempt(sale.clientUuid, e.message)
                Outcome.RETRY
            } else {
                // Retrying won't change the backend's answer: mark it rejected.
                Log.error("sales",
                    "Sale ${sale.invoiceNumber} (${sale.clientUuid}) rejected: ${e.code} ${e.message}")
                // The reason is stored as "code: message" so the rejection can be traced later.
                SalesOutbox.markRejected(sale.clientUuid, "${e.code}: ${e.message}")
                Outcome.REJECTED
            }
        }
    }
}
