package com.selrenor.pos.cache

import java.sql.ResultSet
import java.sql.Statement
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Local outbox: every mutating intent the cashier performs is recorded here first, then
 * shipped to the server; shipped rows flip to SENT.
 *
 * [payloadJson] holds the request body as it was queued.
 */
object Outbox {
    // Unknown keys in stored payloads are ignored; null fields are omitted when encoding.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Stored in entity_name; rows are grouped and filtered by these exact strings.
     */
    object Entity { const val SALE = "sale"; const val SHIFT = "shift"; const val PRODUCT = "product"; const val CATEGORY = "category"; const val BRAND = "brand"; const val CUSTOMER = "customer" }

    /** Shift lifecycle actions. */
    object ShiftOp { const val OPEN = "OPEN"; const val CLOSE = "CLOSE" }
    /**
     * Stored in action; enqueueUpsert and enqueueDelete choose among these.
     */
    object Action { const val CREATE = "create"; const val UPDATE = "update"; const val DELETE = "delete" }

    /** Persist a new mutation; returns its outbox id (0 if no key was generated). `remoteId` may be null for creates. */
    fun enqueue(entityName: String, entityId: String, localUuid: String, action: String, payloadJson: String, remoteId: Int? = null): Int =
        Db.withConnection { c ->
            c.prepareStatement(
                "INSERT INTO outbox\n                 (entity_name, entity_id, local_uuid, action, remote_id, created_at, status, attempts, payload_json)\n               VALUES (?,?,?,?,?,?,?,0,?)",
                Statement.RETURN_GENERATED_KEYS,
            ).use { st ->
                st.setString(1, entityName)
                st.setString(2, entityId)
                st.setString(3, localUuid)
                st.setString(4, action)
                if (remoteId != null) st.setInt(5, remoteId) else st.setNull(5, java.sql.Types.INTEGER)
                // Stored as ISO-8601 text; salesSince parses it back with Instant.parse and skips
                // rows where that fails.
                st.setString(6, Instant.now().toString())
                st.setString(7, OutboxStatus.PENDING.name)
                st.setString(8, payloadJson)
                st.executeUpdate()
                // Returns 0 when the driver reports no generated key; callers cannot tell this
                // from a real id by type alone.
                st.generatedKeys.use { if (it.next()) it.getInt(1) else 0 }
            }
        }

    /** Queue a create or update: an update keyed on the server id when known (given, or held by
     *  [priorRowId] once its create has landed), otherwise an update reusing the local uuid of
     *  [priorRowId], otherwise a fresh create. */
    fun enqueueUpsert(entityName: String, serverId: Int?, priorRowId: Int?, naturalKey: String, payloadJson: String): Int {
        val id = serverId ?: priorRowId?.let(::remoteIdOf)
        return when {
            // A known server id makes the local uuid deterministic ("sale:42"-style), so every
            // update and delete of the same synced record groups under one instance in
            // overlayLatest.
            id != null ->
                enqueue(entityName, id.toString(), "$entityName:$id", Action.UPDATE, payloadJson, id)
            // Reusing the prior row's local uuid keeps an unsynced record's follow-up edits on the
            // same instance, so adoptRemoteId and failPendingSiblings reach them; if that row is
            // gone a fresh uuid starts a new instance.
            priorRowId != null ->
                enqueue(entityName, naturalKey, localUuidOf(priorRowId) ?: newUuid(), Action.UPDATE, payloadJson)
            else ->
                enqueue(entityName, naturalKey, newUuid(), Action.CREATE, payloadJson)
        }
    }

    /** Queue a delete for a synced record (a server id given, or held by [priorRowId] once its
     *  create has landed), or drop the unsynced rows of a record that never reached the server. */
    fun enqueueDelete(entityName: String, serverId: Int?, priorRowId: Int?, payloadJson: String) {
        val id = serverId ?: priorRowId?.let(::remoteIdOf)
        if (id != null) {
            enqueue(entityName, id.toString(), "$entityName:$id", Action.DELETE, payloadJson, id)
        } else if (priorRowId != null) {
            // The record never reached the server, so nothing is queued; its non-SENT rows are
            // deleted instead. If the prior row no longer exists, nothing happens.
            localUuidOf(priorRowId)?.let { dropEntity(entityName, it) }
        }
    }

    /**
     * Random UUID used as the local instance key for records without a server id.
     */
    private fun newUuid(): String = UUID.randomUUID().toString()

    /**
     * Passing the id of the row just handled walks the queue in id order without revisiting it,
     * e.g. after a bumpAttempt left it PENDING.
     */
    fun firstPending(afterId: Int = 0): OutboxRow? =
        Db.queryOne(
            "SELECT * FROM outbox WHERE status = ? AND id > ? ORDER BY id LIMIT 1",
            OutboxStatus.PENDING.name, afterId,
        ) { read(it) }

    fun pending(): List<OutboxRow> =
        Db.query("SELECT * FROM outbox WHERE status = ? ORDER BY id", OutboxStatus.PENDING.name) { read(it) }

    fun failed(): List<OutboxRow> =
        Db.query("SELECT * FROM outbox WHERE status = ? ORDER BY id", OutboxStatus.FAILED.name) { read(it) }

    /** Most recent rows regardless of status. */
    fun recent(limit: Int = 200): List<OutboxRow> =
        Db.query("SELECT * FROM outbox ORDER BY id DESC LIMIT $limit") { read(it) }

    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM outbox WHERE status = ?", OutboxStatus.PENDING.name) { it.getInt(1) } ?: 0

    fun countFailed(): Int =
        Db.queryOne("SELECT COUNT(*) FROM outbox WHERE status = ?", OutboxStatus.FAILED.name) { it.getInt(1) } ?: 0

    /**
     * A null remoteId keeps whatever remote id the row already had.
     */
    fun markSent(id: Int, remoteId: Int?) = Db.exec(
        "UPDATE outbox SET status = ?, sent_at = ?, remote_id = COALESCE(?, remote_id) WHERE id = ?",
        OutboxStatus.SENT.name, Instant.now().toString(), remoteId, id,
    )

    /**
     * Leaves status unchanged, so the row stays PENDING and is picked up again.
     */
    fun bumpAttempt(id: Int, error: String?) =
        Db.exec("UPDATE outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", error, id)

    fun markFailed(id: Int, error: String?) =
        Db.exec("UPDATE outbox SET status = ?, last_error = ? WHERE id = ?", OutboxStatus.FAILED.name, error, id)

    /** Put a row back to PENDING with its attempts and last error cleared. */
    fun retry(id: Int) =
        Db.exec("UPDATE outbox SET status = ?, attempts = 0, last_error = NULL WHERE id = ?", OutboxStatus.PENDING.name, id)

    /** Delete an outbox row. */
    fun remove(id: Int) = Db.exec("DELETE FROM outbox WHERE id = ?", id)

    // --- Create lifecycle: adopt the server id once a create lands, and fail the queued
    // rows of a record whose create failed. ---

    /** Adopt [remoteId] onto every row of this instance that has no remote id yet. */
    fun adoptRemoteId(entityName: String, localUuid: String, remoteId: Int) =
        Db.exec(
            "UPDATE outbox SET remote_id = ? WHERE entity_name = ? AND local_uuid = ? AND remote_id IS NULL",
            remoteId, entityName, localUuid,
        )

    /** Mark every PENDING row of this instance FAILED with [error]. */
    fun failPendingSiblings(entityName: String, localUuid: String, error: String?) =
        Db.exec(
            "UPDATE outbox SET status = ?, last_error = ? WHERE entity_name = ? AND local_uuid = ? AND status = ?",
            OutboxStatus.FAILED.name, error, entityName, localUuid, OutboxStatus.PENDING.name,
        )

    // --- Instance-keyed overlay ---

    /** Newest non-SENT row per instance (local uuid) for an entity. */
    fun overlayLatest(entityName: String): List<OutboxRow> =
        Db.query(
            "SELECT * FROM outbox WHERE entity_name = ? AND status != ? ORDER BY id",
            entityName, OutboxStatus.SENT.name,
        ) { read(it) }.groupBy { it.localUuid }.mapValues { it.value.last() }.values.toList()

    /** The [localUuid] the row with id [rowId] carried, or null if there is no such row. */
    fun localUuidOf(rowId: Int): String? =
        Db.queryOne("SELECT local_uuid FROM outbox WHERE id = ?", rowId) { it.getString(1) }

    /** The server id the row with id [rowId] holds (its create has landed), or null. */
    private fun remoteIdOf(rowId: Int): Int? =
        Db.queryOne("SELECT remote_id FROM outbox WHERE id = ? AND remote_id IS NOT NULL", rowId) { it.getInt(1) }

    /** Delete every NON-SENT row of the instance; SENT rows stay. */
    fun dropEntity(entityName: String, localUuid: String) =
        Db.exec(
            "DELETE FROM outbox WHERE entity_name = ? AND local_uuid = ? AND status != ?",
            entityName, localUuid, OutboxStatus.SENT.name,
        )

    /** Recent sales with payloads decoded, newest first. */
    fun recentSales(limit: Int = 200): List<OutboxSale> =
        Db.query("SELECT * FROM outbox WHERE entity_name = ? ORDER BY id DESC LIMIT $limit", Entity.SALE) { readSale(it) }

    /** Among the newest [limit] sales, those whose created_at is >= [boundary], newest first.
     *  Sales with an unparseable created_at are left out. */
    fun salesSince(boundary: Instant, limit: Int = 5000): List<OutboxSale> =
        Db.query("SELECT * FROM outbox WHERE entity_name = ? ORDER BY id DESC LIMIT $limit", Entity.SALE) { readSale(it) }
            .filter { sale -> runCatching { Instant.parse(sale.createdAt) }.getOrNull()?.let { !it.isBefore(boundary) } == true }

    /**
     * If several rows share the client uuid, which one queryOne returns is not fixed by this
     * query, since it has no ORDER BY.
     */
    fun findSale(clientUuid: String): OutboxSale? = Db.queryOne(
        "SELECT * FROM outbox WHERE entity_name = ? AND entity_id = ?",
        Entity.SALE, clientUuid,
    ) { readSale(it) }

    /**
     * Touches every sale row with this client uuid, not only one.
     */
    fun markPrinted(clientUuid: String) = Db.exec(
        "UPDATE outbox SET printed_at = ? WHERE entity_name = ? AND entity_id = ?",
        Instant.now().toString(), Entity.SALE, clientUuid,
    )

    /**
     * Counts only sale rows; countPending counts every entity.
     */
    fun countPendingSales(): Int = Db.queryOne(
        "SELECT COUNT(*) FROM outbox WHERE entity_name = ? AND status = ?",
        Entity.SALE, OutboxStatus.PENDING.name,
    ) { it.getInt(1) } ?: 0

    /** True while any shift row is still PENDING. */
    fun hasPendingShift(): Boolean =
        (Db.queryOne(
            "SELECT COUNT(*) FROM outbox WHERE entity_name = ? AND status = ?",
            Entity.SHIFT, OutboxStatus.PENDING.name,
        ) { it.getInt(1) } ?: 0) > 0

    /**
     * Maps one outbox row; the ResultSet must be positioned on a row and selected with all
     * columns.
     */
    private fun read(rs: ResultSet) = OutboxRow(
        id = rs.getInt("id"),
        entityName = rs.getString("entity_name"),
        entityId = rs.getString("entity_id"),
        localUuid = rs.getString("local_uuid"),
        action = rs.getString("action"),
        remoteId = rs.getInt("remote_id").let { if (rs.wasNull()) null else it },
        createdAt = rs.getString("created_at"),
        status = runCatching { OutboxStatus.valueOf(rs.getString("status")) }.getOrDefault(OutboxStatus.PENDING),
        attempts = rs.getInt("attempts"),
        lastError = rs.getString("last_error"),
        sentAt = rs.getString("sent_at"),
        printedAt = rs.getString("printed_at"),
        payloadJson = rs.getString("payload_json"),
    )

    private fun readSale(rs: ResultSet): OutboxSale {
        // Throws if payload_json does not decode as a SalePayload; the exception propagates out of
        // the query, so one malformed sale row aborts recentSales, salesSince or findSale.
        val p = json.decodeFromString<SalePayload>(rs.getString("payload_json"))
        return OutboxSale(
            clientUuid = rs.getString("entity_id"), invoiceNumber = p.invoice.invoiceNumber,
            createdAt = rs.getString("created_at"),
            status = runCatching { OutboxStatus.valueOf(rs.getString("status")) }.getOrDefault(OutboxStatus.PENDING),
            printedAt = rs.getString("printed_at"), request = p.request, invoice = p.invoice,
            changePygMinor = p.changePygMinor,
        )
    }
}
