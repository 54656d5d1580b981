/*
 * Reports whether a customer sync was applied, optionally returning the customer.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerSyncResponse(
    val applied: Boolean,
    val customer: CustomerDto? = null
)
