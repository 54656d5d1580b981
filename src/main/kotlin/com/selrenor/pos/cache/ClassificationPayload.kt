package com.selrenor.pos.cache

import com.selrenor.pos.api.ClassificationWriteRequest
import kotlinx.serialization.Serializable

/**
 * Serialized payload of a queued classification save.
 */
@Serializable
data class ClassificationPayload(val request: ClassificationWriteRequest)
