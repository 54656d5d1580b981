/*
 * Serializable payload pairing a customer id with a username and PIN.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreditReleaseRequest(
    val customerId: Int,
    val username: String,
    val pin: String
)
