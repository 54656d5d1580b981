/*
 * Serializable request body that holds a single PIN as a string rather than a number.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class PinRequest(val pin: String)
