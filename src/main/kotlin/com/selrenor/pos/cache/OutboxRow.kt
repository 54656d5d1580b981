package com.selrenor.pos.cache

/** One outbox entry as stored in the local cache. */
data class OutboxRow(
    val id: Int,
    val entityName: String,
    val entityId: String,
    val localUuid: String,
    val action: String,
    val remoteId: Int?,
    val createdAt: String,
    val status: OutboxStatus,
    val attempts: Int,
    val lastError: String?,
    val sentAt: String?,
    val printedAt: String?,
    val payloadJson: String,
)
