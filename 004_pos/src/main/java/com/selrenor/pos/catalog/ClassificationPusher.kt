package com.selrenor.pos.catalog

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.ClassificationSyncRequest
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.diag.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Skeleton de drain pour une outbox de classification.
 *
 * Les sous-classes implémentent [apply] pour envoyer une entrée à l'API.
 *
 * Les erreurs de déconnexion (retry) vs 4xx (mark rejected)
 * et la reprise sur 5xx sont gérées ici.
 */
abstract class ClassificationPusher(
    private val outbox: ClassificationOutbox,
    private val logTag: String,
) {
    data class Result(val sent: Int, val failed: Int, val remaining: Int)
    private val running = AtomicBoolean(false)

    /**
     * Traduit une entrée outbox en appel API. Une exception
     * [OfflineException] ou [ApiException] est traitée par l'appelant.
     */
    protected abstract suspend fun apply(api: ApiClient, entry: ClassificationPending)

    /** Construit la [ClassificationSyncRequest] à envoyer pour une entrée. */
    protected fun requestOf(entry: ClassificationPending) = ClassificationSyncRequest(
        id = entry.serverId,
        name = entry.name,
        key = entry.key,
        modifiedAt = entry.modifiedAt,
        deleted = entry.op == "delete",
    )

    /**
     * Pousse les entrées en attente dans l'ordre et s'arrête au premier RETRY.
     * Si un drain est déjà en cours, retourne immédiatement le nombre
     * d'entrées en attente.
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
     * Pousse une entrée. Retourne :
     *  - SENT : retirée de l'outbox
     *  - REJECTED : marquée rejetée, l'utilisateur décide
     *  - RETRY : reste en outbox pour le prochain drain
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
