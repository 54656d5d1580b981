package com.selrenor.pos.catalog

/**
 * A pending operation —the screen's overlay and the dispatcher's input—:
 * - a NULL [serverId] means the entry is an "offline create" and the server does not know the
 *   row yet.
 * - [op] is "upsert" or "delete".
 * - [status] is PENDING|REJECTED.
 */
data class ClassificationPending(
    val id: Int,
    val localUuid: String,
    val serverId: Int?,
    val op: String,
    val key: String,
    val name: String,
    val modifiedAt: String,
    val status: String,
    val attempts: Int,
    val lastError: String?,
) {
    /** The item's id on screen: the server id if there is one; for offline creates
     *  -id, negative so that it never clashes with server ids. */
    val overlayId: Int get() = serverId ?: -id
}
