/*
 * Serializable reply pairing a boolean ok flag with the affected customer's CustomerDto.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreditReleaseResponse(
    val ok: Boolean,
    val customer: CustomerDto,
)
