/*
 * Holds the metadata for one update build, decodable with kotlinx.serialization.
 */
package com.selrenor.pos.update

import kotlinx.serialization.Serializable

/**
 * Only version is required; missing fields decode to empty strings or a size of zero.
 */
@Serializable
data class UpdateManifest(
    val version: String,
    val os: String = "",
    val arch: String = "",
    val ext: String = "",
    val commit: String = "",
    val builtAt: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
)
