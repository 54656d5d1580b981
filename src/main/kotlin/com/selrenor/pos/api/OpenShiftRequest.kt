/*
 * Serializable request body that pairs a cashier's user id with the list of shift funds.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class OpenShiftRequest(
    val cashierUserId: Int,
    val funds: List<ShiftFundDto>,
)
