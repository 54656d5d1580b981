/*
 * Serializable record for one closure line, with every amount and rate carried as a string.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/**
 * Only currency may be absent from decoded JSON, where it becomes null; every other field is
 * required.
 */
@Serializable
data class ClosureLineDto(
    val kind: String,
    val currency: String? = null,
    val expectedAmount: String,
    val countedAmount: String,
    val difference: String,
    val expectedPyg: String,
    val countedPyg: String,
    val differencePyg: String,
    val rateUsed: String,
)
