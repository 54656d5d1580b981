package com.selrenor.pos.cache

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest

/**
 * Una venta encolada localmente, junto con su estado de envío y la factura
 * que se muestra mientras tanto.
 */
data class OutboxSale(
    val clientUuid: String,
    val invoiceNumber: String,
    val createdAt: String,
    val status: OutboxStatus,
    val printedAt: String?,      // fecha de impresión si ya fue emitida
    val request: SaleRequest,
    val invoice: InvoicePreviewDto,
    /** Vuelto en PYG. */
    val changePygMinor: Long = 0,
)
