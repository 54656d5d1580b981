package com.selrenor.pos.cache

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest

/**
 * A locally queued sale, together with its send state and the invoice
 * shown in the meantime.
 */
data class OutboxSale(
    val clientUuid: String,
    val invoiceNumber: String,
    val createdAt: String,
    val status: OutboxStatus,
    val printedAt: String?,      // print date if it was already issued
    val request: SaleRequest,
    val invoice: InvoicePreviewDto,
    /** Change in PYG. */
    val changePygMinor: Long = 0,
)
