/*
 * Serializable credit request reply whose id and alreadyEnabled may be absent, decoding to null
 * and false.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreditRequestDto(
    val id: Int? = null,
    val status: String,
    val alreadyEnabled: Boolean = false,
)
