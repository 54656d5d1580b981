/*
 * Serializable login reply holding a token, home path, expiry string and a SessionDto.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val homePath: String,
    val expiresAt: String,
    val session: SessionDto,
)
