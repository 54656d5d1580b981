/*
 * Serializable sale payload; only lines and payments lack defaults, so both must be supplied.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleRequest(
    val customerId: Int? = null,
    val condition: String = "cash",
    val lines: List<SaleLineRequest>,
    val payments: List<SalePaymentRequest>,
)
