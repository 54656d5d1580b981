/*
 * Serializable sale body: lines and payments are required, while customer, condition (default
 * "cash") and client UUID may be omitted.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
internal data class SaleRequest(
    val customerId: Int? = null,
    val condition: String = "cash",
    val lines: List<SaleLineRequest>,
    val payments: List<SalePaymentRequest>,
    val clientUuid: String? = null,
)
