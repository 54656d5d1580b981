/*
 * Serializable bundle of a sale request, its invoice preview and a change amount that defaults to
 * zero when absent.
 */
package com.selrenor.pos.cache

import com.selrenor.pos.api.InvoicePreviewDto
import com.selrenor.pos.api.SaleRequest
import kotlinx.serialization.Serializable

@Serializable
data class SalePayload(val request: SaleRequest, val invoice: InvoicePreviewDto, val changePygMinor: Long = 0)
