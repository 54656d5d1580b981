/*
 * Serializable response carrying a CurrencyDto list and an ExchangeRateDto list.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CurrenciesResponse(val currencies: List<CurrencyDto>, val rates: List<ExchangeRateDto>)
