package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** Value of one unit of [currency] in PYG, as a decimal string, since [effectiveAt]. */
@Serializable
data class ExchangeRateDto(val currency: String, val rate: String, val effectiveAt: String)
