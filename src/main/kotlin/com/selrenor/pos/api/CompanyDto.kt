/*
 * Serializable company record: only validUntil is optional, and it is null when absent.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyDto(
    val legalName: String,
    val ruc: String,
    val timbrado: String,
    val validUntil: String? = null,
)
