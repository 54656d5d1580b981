package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.ClassificationSyncRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drain skeleton for a classification outbox.
 *
 * Subclasses implement [apply] to send one entry to the API.
 *
 * Disconnection errors (retry) vs 4xx (mark rejected)
 * and the retry on 5xx are handled here.
 */
abstract class ClassificationPusher(
    private val outbox: ClassificationOutbox,
    private val logTag: String,
) {
    data class Result(val sent: Int, val failed: Int, val remaining: Int)
    private val running = AtomicBoolean(false)

    /**
     * Turns an outbox entry into an API call. An
     * [OfflineException] or [ApiException] is handled by the caller.
     */
    protected abstract suspend fun apply(api: ApiClient, entry: ClassificationPending)

    /** Builds the [ClassificationSyncRequest] to send for an entry. */
    protected fun requestOf(entry: ClassificationPending) = ClassificationSyncRequest(
        id = entry.serverId,
        name = entry.name,
        key = entry.key,
        modifiedAt = entry.modifiedAt,
        deleted = entry.op == "delete",
    )

    /**
     * Pushes the pending entries in order and stops at the first RETRY.
     * If a drain is already running, returns the number of pending
     * entries at once.
     */
    suspend fun drain(api: ApiClient): Result {
        /**
         * Only one drain runs at a time; a concurrent caller gets sent=0, failed=0 and the current
         * pending count, without waiting.
         */
        if (!running.compareAndSet(false, true)) {
            return Result(0, 0, outbox.countPending())
        }
        var sent = 0
        var failed = 0
        try {
            val entries = outbox.pending()
            for (entry in entries) {
                when (push(api, entry)) {
                    Outcome.SENT -> sent++
                    Outcome.REJECTED -> failed++
                    Outcome.RETRY -> { failed++; break }
                }
            }
        } finally {
            // Cleared even if pending() or push throws, so a failed drain never blocks later ones.
            // Exceptions other than OfflineException and ApiException still propagate.
            running.set(false)
        }
        /**
         * Counted after the flag is released, so it may already include entries added during the
         * drain.
         */
        val remaining = outbox.countPending()
        /**
         * Empty or blocked drains stay silent in the log.
         */
        if (sent > 0 || failed > 0) {
            Log.info(logTag, "Outbox drain: sent=$sent failed=$failed remaining=$remaining")
        }
        return Result(sent = sent, failed = failed, remaining = remaining)
    }

    /**
     * Pushes one entry. Returns:
     *  - SENT: removed from the outbox
     *  - REJECTED: marked rejected, the user decides
     *  - RETRY: stays in the outbox for the next drain
     */
    private suspend fun push(api: ApiClient, entry: ClassificationPending): Outcome {
        return try {
            apply(api, entry)
            // Removed only after apply returns; if apply throws, the entry stays in the outbox.
            outbox.remove(entry.id)
            Outcome.SENT
        } catch (e: OfflineException) {
            outbox.markAttempt(entry.id, e.message ?: "offline")
            Outcome.RETRY
        } catch (e: ApiException) {
            // 5xx responses are treated as transient and kept for the next drain, like offline;
            // any other status (typically 4xx) is final, so the entry is marked rejected and the
            // drain continues with the next one.
            if (e.status >= 500) {
                outbox.markAttempt(entry.id, e.message)
                Outcome.RETRY
            } else {
                Log.error(logTag, "${entry.name} (${entry.localUuid}) rejected: ${e.code} ${e.message}")
                outbox.markRejected(entry.id, "${e.code}: ${e.message}")
                Outcome.REJECTED
            }
        }
    }

    private enum class Outcome { SENT, REJECTED, RETRY }
}
