package com.selrenor.pos.sales

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest

/**
 * A sale kept in the outbox, together with its send state, request and invoice preview.
 */
data class OutboxSale(
    val clientUuid: String,
    val invoiceNumber: String,
    val createdAt: String,
    val status: OutboxStatus,
    val attempts: Int,
    val lastError: String?,
    val sentAt: String?,
    val printedAt: String?,
    val request: SaleRequest,
    val invoice: InvoicePreviewDto,
)
