/*
 * Serializable invoice company data; validUntil defaults to null when absent from input.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceCompanyDto(
    val legalName: String,
    val ruc: String,
    val validUntil: String? = null,
)
