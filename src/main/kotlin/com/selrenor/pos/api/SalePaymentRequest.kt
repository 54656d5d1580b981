/*
 * One serializable payment, with method, currency and amount all required as strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable data class SalePaymentRequest(val method: String, val currency: String, val amount: String)
