/*
 * Serializable classification body with just name and key, both required.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ClassificationWriteRequest(
    val name: String,
    val key: String,
)
