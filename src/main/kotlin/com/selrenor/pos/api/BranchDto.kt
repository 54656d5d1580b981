/*
 * Serializable branch record whose address may be omitted from input, decoding as null.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class BranchDto(
    val id: Int,
    val name: String,
    val address: String? = null,
    val establishmentCode: String,
)
