/*
 * Holds a user's identity, role keys and label, permission strings and branch together as one
 * kotlinx-serializable record.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val userId: Int,
    val username: String,
    val fullName: String,
    val initials: String,
    val roleKeys: List<String>,
    val roleLabel: String,
    val permissions: List<String>,
    val branchId: Int,
    val branchName: String,
)
