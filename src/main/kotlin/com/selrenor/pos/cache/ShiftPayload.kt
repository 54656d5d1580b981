package com.selrenor.pos.cache

import kotlinx.serialization.Serializable

/**
 * Serialised payload for one shift mutation: the operation name, its request JSON and its result JSON.
 */
@Serializable
data class ShiftPayload(
    val op: String,
    /** The request of the operation, as JSON. */
    val requestJson: String,
    /** The result of the operation, as JSON. */
    val resultJson: String,
)
