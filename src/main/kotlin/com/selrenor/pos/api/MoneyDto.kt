/*
 * Serializable value holding a money amount as text plus its currency.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class MoneyDto(val amount: String, val currency: String)
