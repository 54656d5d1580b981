/*
 * Serializable account record whose balance is a nested MoneyDto, encoded and decoded by
 * kotlinx.serialization.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountDto(
    val id: Int,
    val number: String,
    val name: String,
    val kind: String,
    val currency: String,
    val balance: MoneyDto,
)
