/*
 * Serializable login payload pairing the username and password with a numeric branch id.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val branchId: Int,
)
