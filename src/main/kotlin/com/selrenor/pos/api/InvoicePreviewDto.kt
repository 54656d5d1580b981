/*
 * Holds an invoice preview as one kotlinx-serializable value, with all amounts, payments and
 * change typed as strings.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Only ivaTotal and condition have defaults, so decoding may omit them; every other property is
 * required.
 */
@Serializable
data class InvoicePreviewDto(
    val invoiceNumber: String,
    val timbrado: String,
    val company: InvoiceCompanyDto,
    val branchName: String,
    val customerName: String,
    val customerDoc: String,
    val lines: List<InvoiceLineDto>,
    val iva5: String,
    val iva10: String,
    val ivaTotal: String? = null,
    val total: String,
    val payments: List<String>,
    val change: String,
    val condition: String? = null
)
