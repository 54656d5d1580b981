/*
 * Serializable reply whose only content is a boolean ok flag.
 */
package com.selrenor.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean
)
