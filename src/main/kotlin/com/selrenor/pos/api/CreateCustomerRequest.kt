/*
 * Serializable payload holding a new customer's name, document type and number, phone and email,
 * all required strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerRequest(
    val name: String,
    val docType: String,
    val docNumber: String,
    val phone: String,
    val email: String
)
