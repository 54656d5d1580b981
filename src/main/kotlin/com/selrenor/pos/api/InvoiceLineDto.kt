/*
 * One serializable invoice line; every field, including the amounts, is a required String.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceLineDto(
    val qty: String,
    val description: String,
    val unitPrice: String,
    val iva: String,
    val subtotal: String,
)
