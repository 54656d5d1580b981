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

/**
 * Persists product create/update/delete intents while offline so they can be replayed
 * later. Writes are coalesced: a new intent replaces any earlier queued intent for the
 * same server product (or the same SKU while un-synced).
 */
object ProductOutbox {

    const val PENDING = "PENDING"
    const val REJECTED = "REJECTED"

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Coalesce-or-insert an upsert intent. Any queued intent for the same server product
     * (or the same SKU while un-synced) is deleted, so the new one becomes the only outbox row.
     */
    fun upsert(serverId: Int?, coalesceSku: String, request: ProductWriteRequest, imageFile: String? = null, imageType: String? = null) {
        // Delete and insert share one transaction, so a failure in between cannot leave zero or
        // two queued intents for the same product.
        Db.transaction { conn ->
            if (serverId != null) {
                conn.prepareStatement(
                    "DELETE FROM product_outbox WHERE server_id = ?"
                ).use { it.setInt(1, serverId); it.executeUpdate() }
            } else {
                // Without a server id the SKU is the only key. The coalesceSku parameter, not
                // request.sku, picks the row to replace, so a SKU rename while offline still
                // replaces the old create.
                conn.prepareStatement(
                    "DELETE FROM product_outbox WHERE server_id IS NULL AND sku = ?"
                ).use { it.setString(1, coalesceSku); it.executeUpdate() }
            }
            // The inserted row stores request.sku, so a later coalesce or removeOfflineCreate must
            // use the new SKU.
            insert(conn, serverId, "upsert", request, imageFile, imageType)
        }
    }

    fun delete(serverId: Int, request: ProductWriteRequest) {
        // A delete replaces any queued upsert for the same product, so no stale update is replayed
        // after it.
        Db.transaction { conn ->
            conn.prepareStatement(
                "DELETE FROM product_outbox WHERE server_id = ?"
            ).use { it.setInt(1, serverId); it.executeUpdate() }
            insert(conn, serverId, "delete", request, null, null)
        }
    }

    /** Cancels a queued offline create for this SKU by deleting its outbox row. */
    fun removeOfflineCreate(sku: String) {
        // Only rows with no server id match, so queued edits or deletes for synced products are
        // untouched.
        Db.exec("DELETE FROM product_outbox WHERE server_id IS NULL AND sku = ?", sku)
    }

    private fun insert(
        conn: Connection,
        serverId: Int?,
        op: String,
        request: ProductWriteRequest,
        imageFile: String?,
        imageType: String?,
    ) {
        conn.prepareStatement(
            """INSERT INTO product_outbox
                 (local_uuid, server_id, op, sku, modified_at, status, attempts, payload_json, image_file, image_type)
               VALUES (?,?,?,?,?,?,0,?,?,?)"""
        ).use { st ->
            st.setString(1, UUID.randomUUID().toString())
            // setNull with an INTEGER type keeps server_id NULL, which the un-synced SKU match
            // relies on.
            if (serverId != null) st.setInt(2, serverId) else st.setNull(2, java.sql.Types.INTEGER)
            st.setString(3, op); st.setString(4, request.sku)
            // Instant.toString gives ISO-8601 UTC text, which sorts in time order as a string.
            st.setString(5, Instant.now().toString()); st.setString(6, PENDING)
            // The whole request is stored as JSON and decoded in read. Fields unknown to a later
            // reader are ignored.
            st.setString(7, json.encodeToString(ProductWriteRequest.serializer(), request))
            st.setString(8, imageFile); st.setString(9, imageType)
            st.executeUpdate()
        }
    }

    /** Queued intents that have not been sent yet (skips already-synced). */
    fun active(): List<ProductPending> =
        Db.query("SELECT * FROM product_outbox WHERE status != 'SENT' ORDER BY id", read = ::read)

    /**
     * Results are ordered by id, which preserves the order of insertion, so intents replay in the
     * order they were queued.
     */
    fun pending(): List<ProductPending> =
        Db.query("SELECT * FROM product_outbox WHERE status = ? ORDER BY id", PENDING, read = ::read)

    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM product_outbox WHERE status = ?", PENDING) { it.getInt(1) } ?: 0

    fun remove(id: Int) { Db.exec("DELETE FROM product_outbox WHERE id = ?", id) }

    /**
     * The status stays PENDING, so the entry is retried. Only the attempt count and last error
     * change.
     */
    fun markAttempt(id: Int, error: String) {
        Db.exec("UPDATE product_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", error, id)
    }

    /** Parks a rejected entry so it no longer shows up in [pending]. */
    fun markRejected(id: Int, error: String) {
        Db.exec(
            "UPDATE product_outbox SET status = ?, last_error = ?, attempts = attempts + 1 WHERE id = ?",
            REJECTED, error, id,
        )
    }

    /**
     * Renders a pending offline product as a [ProductDto] for optimistic display. Variant ids
     * are built from the negative base -(entry.id * 1000) so they never collide with server ids.
     */
    fun overlay(entry: ProductPending): ProductDto {
        val r = entry.request
        // Blank or duplicate entries are dropped. For example, "S, M,,S" becomes [S, M].
        val sizes = csvList(r.sizes)
        val colors = csvList(r.colors)
        // Negative base keeps generated variant ids clear of server ids, which are positive here.
        // Example: entry id 7 gives base -7000, and VariantGen numbers variants from there.
        val base = -(entry.id * 1000)
        val variants = VariantGen.build(r.sku, r.barcode.ifBlank { null }, sizes, colors, base)
        return ProductDto(
            id = entry.overlayId,
            sku = r.sku,
            barcode = r.barcode.ifBlank { null },
            name = r.name,
            groupId = r.groupId,
            brandId = r.brandId,
            unit = r.unit,
            price = MoneyDto(r.price, "PYG"),
            ivaRate = r.ivaRate,
            imagePath = r.imagePath,
            sizes = sizes,
            colors = colors,
            variants = variants,
        )
    }

    /** Splits a comma-separated list into distinct, trimmed, non-empty entries. */
    private fun csvList(value: String): List<String> =
        value.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun read(rs: ResultSet): ProductPending {
        // getInt returns 0 for SQL NULL, so wasNull is checked to tell an un-synced row (null)
        // from a real server id.
        val serverId = rs.getInt("server_id"); val server = if (rs.wasNull()) null else serverId
        return ProductPending(
            id = rs.getInt("id"),
            localUuid = rs.getString("local_uuid"),
            serverId = server,
            op = rs.getString("op"),
            sku = rs.getString("sku"),
            modifiedAt = rs.getString("modified_at"),
            status = rs.getString("status"),
            attempts = rs.getInt("attempts"),
            lastError = rs.getString("last_error"),
            request = json.decodeFromString(ProductWriteRequest.serializer(), rs.getString("payload_json")),
            imageFile = rs.getString("image_file"),
            imageType = rs.getString("image_type"),
        )
    }

}
