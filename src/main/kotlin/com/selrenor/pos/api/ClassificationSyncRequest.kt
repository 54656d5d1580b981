/*
 * Serializable classification sync record; id may be null, and deleted defaults to false when
 * omitted.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ClassificationSyncRequest(
    val id: Int? = null,
    val name: String,
    val key: String,
    val modifiedAt: String,
    val deleted: Boolean = false,
)
