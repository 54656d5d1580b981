package com.selrenor.pos.api

import kotlinx.serialization.Serializable

/** The details of an error response; the message is shown to the user as is. */
@Serializable
data class ErrorDetail(val code: String, val message: String, val requestId: String? = null)
