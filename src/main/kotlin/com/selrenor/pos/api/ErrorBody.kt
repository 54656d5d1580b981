/*
 * Wraps one ErrorDetail under a single "error" key when serialized.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val error: ErrorDetail)
