package com.selrenor.pos.catalog

import com.selrenor.pos.api.ClassificationWriteRequest
import com.selrenor.pos.cache.Db
import java.sql.Connection
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID

/**
 * Offline queue of one classification: the mechanism that BRANDS and CATEGORIES share,
 * parameterized by its table.
 *
 * Outbox semantics:
 *  - [delete] of a confirmed record → op 'delete'; the intent to delete is NOT lost.
 *  - [upsert] reflects the final state: it collapses against earlier operations on the same record
 *    (DELETE + INSERT, not an UPDATE of the pending row).
 *  - [removeOfflineCreate] removes the "offline create" absorbed by a delete.
 *
 * Compound writes run inside [Db.transaction]. The SQL interpolates [table] (set by the
 * subclasses); values are always bound as parameters.
 */
open class ClassificationOutbox(private val table: String) {

    /**
     * Stores an edit. It collapses in place: if the row is already on the server, its earlier
     * operations are cancelled; if it is an earlier "offline create" —identified by [replaceOutboxId]—
     * it is replaced (DELETE + INSERT); with neither, a non-empty [coalesceKey] replaces the
     * offline create with the same key.
     */
    fun upsert(serverId: Int?, replaceOutboxId: Int?, coalesceKey: String, request: ClassificationWriteRequest) {
        // The delete of earlier entries and the insert share one transaction, so a failure never
        // leaves the queue without either the old or the new entry.
        Db.transaction { conn ->
            when {
                // A known server row collapses every earlier op for it, including a queued delete,
                // so only this edit survives.
                serverId != null -> conn.prepareStatement("DELETE FROM $table WHERE server_id = ?").use { it.setInt(1, serverId); it.executeUpdate() }
                replaceOutboxId != null -> conn.prepareStatement("DELETE FROM $table WHERE id = ?").use { it.setInt(1, replaceOutboxId); it.executeUpdate() }
                // With no server id, no outbox id and an empty key, nothing is deleted and a
                // second offline create is queued.
                coalesceKey.isNotEmpty() -> conn.prepareStatement("DELETE FROM $table WHERE server_id IS NULL AND key = ?").use { it.setString(1, coalesceKey); it.executeUpdate() }
            }
            insert(conn, serverId, "upsert", request)
        }
    }

    /** Stores the delete. Always an entry of its own ('delete' with server_id): the intent to delete is not lost. */
    fun delete(serverId: Int, request: ClassificationWriteRequest) {
        // Any queued edit for this row is dropped first, so a row holds at most one entry, the
        // delete.
        Db.transaction { conn ->
            conn.prepareStatement("DELETE FROM $table WHERE server_id = ?").use { it.setInt(1, serverId); it.executeUpdate() }
            insert(conn, serverId, "delete", request)
        }
    }

    /** Removes ONE "offline create" (used when a delete absorbs it). */
    fun removeOfflineCreate(outboxId: Int) = Db.exec("DELETE FROM $table WHERE id = ?", arrayOf<Any?>(outboxId))

    /**
     * Every new entry starts as PENDING with zero attempts and a fresh local UUID.
     */
    private fun insert(conn: Connection, serverId: Int?, op: String, request: ClassificationWriteRequest) {
        conn.prepareStatement(
            """INSERT INTO $table
                 (local_uuid, server_id, op, key, name, modified_at, status, attempts)
               VALUES (?,?,?,?,?,?,?,0)""",
        ).use { st ->
            st.setString(1, UUID.randomUUID().toString())
            // A null server_id marks the entry as an offline create, which later upsert calls
            // match by id or key.
            if (serverId != null) st.setInt(2, serverId) else st.setNull(2, java.sql.Types.INTEGER)
            st.setString(3, op)
            st.setString(4, request.key)
            st.setString(5, request.name)
            // Stored as ISO-8601 text in UTC, for example "2020-01-01T10:00:00Z".
            st.setString(6, Instant.now().toString())
            st.setString(7, PENDING)
            st.executeUpdate()
        }
    }

    /** Every entry the seller must still see (pending and rejected). */
    fun active(): List<ClassificationPending> =
        Db.query("SELECT * FROM $table WHERE status != 'SENT' ORDER BY id", arrayOf<Any?>()) { it.read() }

    /**
     * Ordered by id so entries go out in the order they were queued, for example a delete after
     * the edit it follows.
     */
    fun pending(): List<ClassificationPending> =
        Db.query("SELECT * FROM $table WHERE status = ? ORDER BY id", arrayOf<Any?>(PENDING)) { it.read() }

    /**
     * Returns 0 when the query yields no row, so callers never receive null.
     */
    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM $table WHERE status = ?", arrayOf<Any?>(PENDING)) { it.getInt(1) } ?: 0

    fun remove(id: Int) = Db.exec("DELETE FROM $table WHERE id = ?", arrayOf<Any?>(id))

    /**
     * Leaves status PENDING, so the entry is tried again on the next pass.
     */
    fun markAttempt(id: Int, error: String) =
        Db.exec(
            "UPDATE $table SET attempts = attempts + 1, last_error = ? WHERE id = ?",
            arrayOf<Any?>(error, id),
        )

    /**
     * A rejected entry leaves pending() but stays in active(), so the seller still sees it
     * together with its error.
     */
    fun markRejected(id: Int, error: String) =
        Db.exec(
            "UPDATE $table SET status = ?, last_error = ?, attempts = attempts + 1 WHERE id = ?",
            arrayOf<Any?>(REJECTED, error, id),
        )

    private fun ResultSet.read(): ClassificationPending {
        // wasNull() must be checked right after reading server_id
        val sid = getInt("server_id").let { if (wasNull()) null else it }
        return ClassificationPending(
            id = getInt("id"),
            localUuid = getString("local_uuid"),
            serverId = sid,
            op = getString("op"),
            key = getString("key"),
            name = getString("name"),
            modifiedAt = getString("modified_at"),
            status = getString("status"),
            attempts = getInt("attempts"),
            lastError = getString("last_error"),
        )
    }

    private companion object {
        const val PENDING = "PENDING"
        const val REJECTED = "REJECTED"
    }
}
