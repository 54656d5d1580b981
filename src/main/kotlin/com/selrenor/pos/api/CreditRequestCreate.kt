/*
 * Serializable request body naming a customer by id and an amount kept as text.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreditRequestCreate(
    val customerId: Int,
    val amount: String,
)
