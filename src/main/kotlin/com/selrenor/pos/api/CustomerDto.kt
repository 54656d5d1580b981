/*
 * Customer record for kotlinx JSON: id, name and docType are required, and missing fields default
 * to null or false.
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
    val creditEnabled: Boolean = false,
    val modifiedAt: String? = null,
)
