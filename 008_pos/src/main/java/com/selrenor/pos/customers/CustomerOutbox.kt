package com.selrenor.pos.customers

import com.selrenor.pos.api.CreateCustomerRequest
import com.selrenor.pos.api.CustomerDto
import com.selrenor.pos.cache.Db
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Data-access for the local `customer_outbox`. Two op kinds: "upsert" (create/update — `request`
 * holds the full body) and "delete".
 *
 * Each row is one pending sync intent. `pending()` is the set still to push; `active()`/overlay()
 * show the user their own edits before the cloud confirms them.
 */
object CustomerOutbox {

    const val PENDING = "PENDING"      // waiting for a network push
    const val REJECTED = "REJECTED"    // refused by the server — no longer retried

    /**
     * Unknown keys are ignored so payloads written with extra fields still decode in read().
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Discard a pending offline create by its outbox id. */
    fun removeOfflineCreate(outboxId: Int) =
        Db.exec("DELETE FROM customer_outbox WHERE id = ?", outboxId)

    /**
     * Queue a save (create or update), replacing earlier queued rows for the same customer:
     * by [serverId] if known, else the exact [replaceOutboxId] row, else rows not yet on the
     * server with document number [coalesceDoc] when it is non-empty.
     */
    fun upsert(serverId: Int?, replaceOutboxId: Int?, coalesceDoc: String, request: CreateCustomerRequest) = Db.transaction { conn: Connection ->
        if (serverId != null) {
            // Deleting by server_id first means at most one queued write per known customer
            // survives, and the newest body wins.
            conn.prepareStatement("DELETE FROM customer_outbox WHERE server_id = ?").use { it.setInt(1, serverId); it.executeUpdate() }
        } else if (replaceOutboxId != null) {
            conn.prepareStatement("DELETE FROM customer_outbox WHERE id = ?").use { it.setInt(1, replaceOutboxId); it.executeUpdate() }
        } else if (coalesceDoc.isNotEmpty()) {
            // Coalescing by document number only touches rows not yet on the server, so two
            // offline saves of the same new customer merge into one create; an empty document
            // number skips this so unrelated blank-doc rows are kept.
            conn.prepareStatement("DELETE FROM customer_outbox WHERE server_id IS NULL AND doc_number = ?").use { it.setString(1, coalesceDoc); it.executeUpdate() }
        }
        // The insert runs in the same transaction as the delete, so a failure leaves the earlier
        // queued row in place.
        insert(conn, serverId, "upsert", request)
    }

    /** Queue a delete. Drops any earlier pending writes for the server_id first. */
    fun delete(serverId: Int, request: CreateCustomerRequest) = Db.transaction { conn: Connection ->
        conn.prepareStatement("DELETE FROM customer_outbox WHERE server_id = ?").use { it.setInt(1, serverId); it.executeUpdate() }
        // A delete still stores the full request body, so overlay() can show the row and
        // doc_number stays filled.
        insert(conn, serverId, "delete", request)
    }

    private fun insert(conn: Connection, serverId: Int?, op: String, request: CreateCustomerRequest) {
        conn.prepareStatement("""INSERT INTO customer_outbox
                 (local_uuid, server_id, op, doc_number, modified_at, status, attempts, payload_json)
               VALUES (?,?,?,?,?,?,0,?)""").use { st ->
            st.setString(1, UUID.randomUUID().toString())
            // A null server_id marks a row not yet on the server, which the coalescing delete and
            // overlayId both rely on.
            if (serverId != null) st.setInt(2, serverId) else st.setNull(2, java.sql.Types.INTEGER)
            st.setString(3, op)
            st.setString(4, request.docNumber)
            // Instant.toString() gives ISO-8601 text in UTC, so modified_at values sort in time
            // order as plain strings.
            st.setString(5, Instant.now().toString())
            st.setString(6, PENDING)
            st.setString(7, json.encodeToString(CreateCustomerRequest.serializer(), request))
            st.executeUpdate()
        }
    }

    /** Every row NOT yet confirmed by the cloud — PENDING and REJECTED. */
    fun active(): List<CustomerPending> =
        Db.query("SELECT * FROM customer_outbox WHERE status != 'SENT' ORDER BY id", emptyArray()) { it.read() }

    /** Rows still to push (status PENDING). */
    fun pending(): List<CustomerPending> =
        Db.query("SELECT * FROM customer_outbox WHERE status = ? ORDER BY id", arrayOf(PENDING)) { it.read() }

    /**
     * Only PENDING rows are counted, so REJECTED rows never inflate the number still to push; an
     * empty table yields 0.
     */
    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM customer_outbox WHERE status = ?", arrayOf(PENDING)) { it.getInt(1) } ?: 0

    /** Drop a row after the cloud confirms the push. */
    fun remove(id: Int) = Db.exec("DELETE FROM customer_outbox WHERE id = ?", id)

    /** Record a failed push in place. The row stays PENDING, so a later drain retries it. */
    fun markAttempt(id: Int, error: String) =
        Db.exec("UPDATE customer_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", error, id)

    /**
     * Park a permanent per-item rejection. The row STAYS so overlay() keeps showing the
     * user their edit; pending() no longer returns it.
     */
    fun markRejected(id: Int, error: String) =
        Db.exec("UPDATE customer_outbox SET status = ?, last_error = ?, attempts = attempts + 1 WHERE id = ?", REJECTED, error, id)

    /**
     * Map a pending row to a CustomerDto so the user sees their own edit before the cloud confirms it.
     * The id is the row's overlayId, negative for rows not yet on the server. Blank fields become null.
     */
    fun overlay(entry: CustomerPending): CustomerDto {
        // overlayId keeps offline creates apart from server rows: server_id 42 stays 42, while
        // outbox row 7 with no server_id shows as -7, so it cannot collide with a real customer
        // id.
        val r = entry.request
        return CustomerDto(
            id = entry.overlayId,
            name = r.name, docType = r.docType,
            docNumber = r.docNumber.ifBlank { null },
            phone = r.phone.ifBlank { null },
            email = r.email.ifBlank { null },
            false,
        )
    }

    /**
     * server_id is read with getInt then wasNull, because getInt returns 0 for SQL NULL.
     */
    private fun ResultSet.read(): CustomerPending = CustomerPending(
        serverId = getInt("server_id").let { if (wasNull()) null else it },
        id = getInt("id"), localUuid = getString("local_uuid"),
        op = getString("op"), docNumber = getString("doc_number"),
        modifiedAt = getString("modified_at"), status = getString("status"),
        attempts = getInt("attempts"), lastError = getString("last_error"),
        request = json.decodeFromString(CreateCustomerRequest.serializer(), getString("payload_json")),
    )
}
