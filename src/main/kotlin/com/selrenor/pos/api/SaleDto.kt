/*
 * Carries one sale as a serializable record: invoice, branch, shift, customer and cashier
 * references, money totals, line items and payments.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Only customerId has a default, so decoding accepts input without it, while customerName,
 * customerDoc and every other field must be present.
 */
@Serializable
data class SaleDto(
    val id: Int,
    val invoiceNumber: String,
    val timbrado: String,
    val branchId: Int,
    val shiftId: Int,
    val customerId: Int? = null,
    val customerName: String,
    val customerDoc: String,
    val cashierUserId: Int,
    val total: MoneyDto,
    val iva10: MoneyDto,
    val iva5: MoneyDto,
    val changeGiven: MoneyDto,
    val createdAt: String,
    val lines: List<SaleLineDto>,
    val payments: List<SalePaymentDto>
)
