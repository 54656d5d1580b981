package com.selrenor.pos.api

import kotlinx.serialization.Serializable

// ─── Sync request for customers ─────────────────────────────────

@Serializable
data class CustomerSyncRequest(
    val id: Int? = null,
    val name: String,
    val docType: String,
    val docNumber: String,
    val phone: String,
    val email: String,
    val modifiedAt: String,
    val deleted: Boolean = false
)
