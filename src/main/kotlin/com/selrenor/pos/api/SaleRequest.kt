/*
 * Holds the body of a sale request as a serializable data class: customer, payment condition, sale
 * lines, payments and optional identifiers.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * When decoding, `lines` and `payments` must be present; any field that is left out takes its
 * default, so a missing `condition` becomes "cash".
 */
@Serializable
data class SaleRequest(
    val customerId: Int? = null,
    val condition: String = "cash",
    val lines: List<SaleLineRequest>,
    val payments: List<SalePaymentRequest>,
    val clientUuid: String? = null,
    val invoiceNumber: String? = null,
)
