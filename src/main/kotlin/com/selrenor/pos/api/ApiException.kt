/*
 * Exception carrying a status, error code, message and optional request id.
 */
package com.selrenor.pos.api

class ApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val requestId: String? = null,
) : Exception(message)
