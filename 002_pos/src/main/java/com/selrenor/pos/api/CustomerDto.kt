/*
 * Carries one customer record through kotlinx.serialization; fields with defaults may be left out
 * of decoded input.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDto(
    val id: Int,
    val name: String,
    val docType: String,
    val docNumber: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val creditEnabled: Boolean = false
)
