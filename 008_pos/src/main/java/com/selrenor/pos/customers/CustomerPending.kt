package com.selrenor.pos.customers

import com.selrenor.pos.api.CreateCustomerRequest

/**
 * One local outbox row (customer_outbox). `op` is "upsert" for create/update (request
 * holds the full body) or "delete".
 */
data class CustomerPending(
    val id: Int,
    val localUuid: String,
    val serverId: Int?,
    val op: String,
    val docNumber: String,
    val modifiedAt: String,
    val status: String,        // e.g. PENDING | REJECTED
    val attempts: Int,
    val lastError: String?,
    val request: CreateCustomerRequest,
) {
    /** The server id, or the negated outbox id for rows not yet on the server. */
    val overlayId: Int get() = serverId ?: -id
}
