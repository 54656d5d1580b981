package com.selrenor.pos.cache

import com.selrenor.pos.api.CreateCustomerRequest
import kotlinx.serialization.Serializable

/**
 * Serialized payload of a queued customer creation.
 */
@Serializable
data class CustomerPayload(val request: CreateCustomerRequest)
