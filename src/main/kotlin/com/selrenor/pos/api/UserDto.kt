package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** A user of the branch, as listed for picking a cashier; the cache keeps no role. */
@Serializable
data class UserDto(val id: Int, val fullName: String, val role: String? = null)
