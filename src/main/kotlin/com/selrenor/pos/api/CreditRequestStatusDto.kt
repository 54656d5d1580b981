/*
 * Serializable pair of a status string and a credit-enabled flag.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreditRequestStatusDto(val status: String, val creditEnabled: Boolean)
