/*
 * Keeps each sale as a row in sales_outbox, keyed by client UUID, with its request and invoice
 * stored as JSON. SalePusher reads pending rows oldest first and then calls markSent, markRejected
 * or markAttempt on each. The mark methods only update rows that record has already inserted,
 * matched on client_uuid.
 */
package com.selrenor.pos.sales

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest
import com.selrenor.pos.cache.Db
import com.selrenor.pos.diag.Log
import java.sql.ResultSet
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * Local outbox for POS sales.
 *
 * Each sale is stored locally with its request and invoice, and tracked through the
 * PENDING, SENT and REJECTED states. See SalePusher for the upload side.
 */
object SalesOutbox {

    /**
     * With explicitNulls off, null fields are left out when encoding, and missing nullable fields
     * decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun record(clientUuid: String, invoiceNumber: String, request: SaleRequest, invoice: InvoicePreviewDto) {
        // Every new row starts as PENDING with zero attempts, so the next drain picks it up.
        Db.exec(
            """INSERT INTO sales_outbox
                 (client_uuid, invoice_number, created_at, status, attempts, request_json, invoice_json)
               VALUES (?,?,?,?,0,?,?)""",
            clientUuid, invoiceNumber, Instant.now().toString(), OutboxStatus.PENDING.name,
            json.encodeToString(SaleRequest.serializer(), request),
            json.encodeToString(InvoicePreviewDto.serializer(), invoice),
        )
    }

    /**
     * The limit is put into the SQL text, while the status is passed as a bound parameter.
     */
    fun pending(limit: Int = 100): List<OutboxSale> =
        Db.query(
            "SELECT * FROM sales_outbox WHERE status = ? ORDER BY created_at LIMIT $limit",
            OutboxStatus.PENDING.name,
        ) { it.read() }

    fun recent(limit: Int = 200): List<OutboxSale> =
        Db.query(
            "SELECT * FROM sales_outbox ORDER BY created_at DESC LIMIT $limit",
        ) { it.read() }

    fun find(clientUuid: String): OutboxSale? =
        Db.query("SELECT * FROM sales_outbox WHERE client_uuid = ?", clientUuid) { it.read() }.firstOrNull()

    /**
     * Falls back to 0 when queryOne returns null.
     */
    fun countPending(): Int =
        Db.queryOne("SELECT COUNT(*) FROM sales_outbox WHERE status = ?", OutboxStatus.PENDING.name) { it.getInt(1) } ?: 0

    /**
     * On a match, last_error is set to null, which clears any error an earlier markAttempt left.
     * For example, a sale printed as A-1 but registered as A-2 keeps "server registered A-2,
     * printed A-1".
     */
    fun markSent(clientUuid: String, serverInvoiceNumber: String) {
        // If the server registered a different number than the one printed locally,
        // log it and record the divergence on the row.
        val mismatch = find(clientUuid)?.invoiceNumber?.takeIf { it != serverInvoiceNumber }
        if (mismatch != null) {
            Log.error("sales", "Server registered $serverInvoiceNumber for a factura printed as $mismatch ($clientUuid)")
        }
        Db.exec(
            "UPDATE sales_outbox SET status = ?, sent_at = ?, last_error = ? WHERE client_uuid = ?",
            OutboxStatus.SENT.name, Instant.now().toString(),
            mismatch?.let { "server registered $serverInvoiceNumber, printed $it" }, clientUuid,
        )
    }

    fun markRejected(clientUuid: String, error: String) {
        // A rejection also counts as an attempt, and REJECTED rows are no longer returned by
        // pending.
        Db.exec(
            "UPDATE sales_outbox SET status = ?, last_error = ?, attempts = attempts + 1 WHERE client_uuid = ?",
            OutboxStatus.REJECTED.name, error, clientUuid,
        )
    }

    fun markAttempt(clientUuid: String, error: String) {
        // The status is left unchanged, so the row stays PENDING and is retried in its original
        // order.
        Db.exec(
            "UPDATE sales_outbox SET attempts = attempts + 1, last_error = ? WHERE client_uuid = ?",
            error, clientUuid,
        )
    }

    fun markPrinted(clientUuid: String) {
        Db.exec(
            "UPDATE sales_outbox SET printed_at = ? WHERE client_uuid = ?",
            Instant.now().toString(), clientUuid,
        )
    }

    /** Deletes SENT rows that were sent before the given instant. */
    fun purgeSent(before: Instant): Int =
        Db.update(
            "DELETE FROM sales_outbox WHERE status = ? AND sent_at IS NOT NULL AND sent_at < ?",
            OutboxStatus.SENT.name, before.toString(),
        )

    /**
     * A status name that valueOf does not know is read as PENDING, so that row is queued for
     * sending again.
     */
    private fun ResultSet.read() = OutboxSale(
        clientUuid = getString("client_uuid"),
        invoiceNumber = getString("invoice_number"),
        createdAt = getString("created_at"),
        status = runCatching { OutboxStatus.valueOf(getString("status")) }.getOrDefault(OutboxStatus.PENDING),
        attempts = getInt("attempts"),
        lastError = getString("last_error"),
        sentAt = getString("sent_at"),
        printedAt = getString("printed_at"),
        request = json.decodeFromString(SaleRequest.serializer(), getString("request_json")),
        invoice = json.decodeFromString(InvoicePreviewDto.serializer(), getString("invoice_json")),
    )
}
