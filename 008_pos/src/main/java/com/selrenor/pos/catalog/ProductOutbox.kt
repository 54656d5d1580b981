/*
 * Queues product creates, edits and deletes as rows in a local product_outbox table so they can be
 * pushed to the backend later, and builds the optimistic ProductDto the list shows until then.
 * Each of upsert and delete runs in one Db transaction that first deletes the queued row for the
 * same product, keyed by server id or, for offline creates, by sku, then inserts a fresh PENDING
 * row. remove purges a row, markAttempt counts a failed try while leaving it PENDING, and
 * markRejected moves it to REJECTED. A REJECTED row drops out of pending() and countPending() but
 * still appears in active().
 */
package com.selrenor.pos.catalog

import com.selrenor.pos.api.MoneyDto
import com.selrenor.pos.api.ProductDto
import com.selrenor.pos.api.ProductWriteRequest
import com.selrenor.pos.cache.Db
import java.sql.Connection
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/** Offline-first writes of products (create/edit/delete) to the backend. */
object ProductOutbox {
    /**
     * ignoreUnknownKeys lets stored payloads decode even when they hold keys ProductWriteRequest
     * lacks; explicitNulls = false leaves null fields out of the encoded JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    const val PENDING = "PENDING"
    const val REJECTED = "REJECTED"

    /** @param serverId backend id for an edit; null for a create. */
    fun upsert(serverId: Int?, coalesceSku: String, request: ProductWriteRequest,
               imageFile: String? = null, imageType: String? = null) {
        // The delete and the insert share one transaction, so a failed insert also rolls back the
        // delete and keeps the previously queued write.
        Db.transaction { c ->
            if (serverId != null) {
                c.prepareStatement("DELETE FROM product_outbox WHERE server_id = ?").use {
                    it.setInt(1, serverId); it.executeUpdate()
                }
            } else {
                // Offline creates have no server id, so the sku identifies them. The sku column is
                // filled from request.sku, so coalesceSku must be the sku the earlier row was
                // queued under if it has since changed.
                c.prepareStatement("DELETE FROM product_outbox WHERE server_id IS NULL AND sku = ?").use {
                    it.setString(1, coalesceSku); it.executeUpdate()
                }
            }
            insert(c, serverId, "upsert", request, imageFile, imageType)
        }
    }

    /**
     * A queued delete replaces any pending edit for the same server id. Only products that already
     * have a backend id can be queued this way.
     */
    fun delete(serverId: Int, request: ProductWriteRequest) {
        Db.transaction { c ->
            c.prepareStatement("DELETE FROM product_outbox WHERE server_id = ?").use {
                it.setInt(1, serverId); it.executeUpdate()
            }
            insert(c, serverId, "delete", request, null, null)
        }
    }

    /**
     * Drops a create that was never sent, matched the same way upsert matches offline creates.
     */
    fun removeOfflineCreate(sku: String) =
        Db.exec("DELETE FROM product_outbox WHERE server_id IS NULL AND sku = ?", sku)

    private fun insert(
        c: Connection, serverId: Int?, op: String, request: ProductWriteRequest,
        imageFile: String?, imageType: String?,
    ) {
        c.prepareStatement(
            """INSERT INTO product_outbox
                 (local_uuid, server_id, op, sku, modified_at, status, attempts, payload_json, image_file, image_type)
               VALUES (?,?,?,?,?,?,0,?,?,?)"""
        ).use { st ->
            st.setString(1, UUID.randomUUID().toString())
            // A NULL server_id is what marks a row as an offline create for the sku-based queries.
            if (serverId != null) st.setInt(2, serverId) else st.setNull(2, java.sql.Types.INTEGER)
            st.setString(3, op); st.setString(4, request.sku)
            // modified_at is stored as an ISO-8601 text from Instant.toString(); attempts starts
            // at the literal 0 in the SQL.
            st.setString(5, Instant.now().toString()); st.setString(6, PENDING)
            st.setString(7, json.encodeToString(ProductWriteRequest.serializer(), request))
            st.setString(8, imageFile); st.setString(9, imageType)
            st.executeUpdate()
        }
    }

    /** Live entries (not SENT): shown in the list (overlay). */
    fun active(): List<ProductPending> =
        Db.query("SELECT * FROM product_outbox WHERE status != 'SENT' ORDER BY id") { c -> read(c) }

    /** For the push, only the PENDING ones. */
    fun pending(): List<ProductPending> =
        Db.query("SELECT * FROM product_outbox WHERE status = ? ORDER BY id", PENDING) { c -> read(c) }

    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM product_outbox WHERE status = ?", PENDING) { c -> c.getInt(1) } ?: 0

    /** Applied on the backend: purged from the outbox. */
    fun remove(id: Int) = Db.exec("DELETE FROM product_outbox WHERE id = ?", id)

    /**
     * Status is left unchanged, so the row stays PENDING and is returned by pending() again.
     */
    fun markAttempt(id: Int, error: String) =
        Db.exec("UPDATE product_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", error, id)

    fun markRejected(id: Int, error: String) =
        Db.exec("UPDATE product_outbox SET status = ?, last_error = ?, attempts = attempts + 1 WHERE id = ?",
            REJECTED, error, id)

    /** Optimistic overlay: the ProductDto the list shows until it is applied. */
    fun overlay(entry: ProductPending): ProductDto {
        val r = entry.request
        val sizes = csvList(r.sizes); val colors = csvList(r.colors)
        return ProductDto(
            id = entry.overlayId, sku = r.sku,
            barcode = r.barcode.ifBlank { null }, name = r.name,
            groupId = r.groupId, unit = r.unit,
            price = MoneyDto(r.price, "PYG"), ivaRate = r.ivaRate,
            imagePath = r.imagePath, sizes = sizes, colors = colors,
            variants = VariantGen.build(r.sku, r.barcode.ifBlank { null }, sizes, colors, -(entry.id * 1000)),
        )
    }

    /**
     * Splits on commas, trims, drops empties and repeats: " S, M,,S " gives [S, M].
     */
    private fun csvList(csv: String): List<String> =
        csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * getInt returns 0 for a NULL server_id, so wasNull() is checked to restore null for offline
     * creates.
     */
    private fun read(c: ResultSet) = ProductPending(
        id = c.getInt("id"),
        localUuid = c.getString("local_uuid"),
        serverId = c.getInt("server_id").takeIf { !c.wasNull() },
        op = c.getString("op"),
        sku = c.getString("sku"),
        modifiedAt = c.getString("modified_at"),
        status = c.getString("status"),
        attempts = c.getInt("attempts"),
        lastError = c.getString("last_error"),
        request = json.decodeFromString(ProductWriteRequest.serializer(), c.getString("payload_json")),
        imageFile = c.getString("image_file"),
        imageType = c.getString("image_type"),
    )
}
