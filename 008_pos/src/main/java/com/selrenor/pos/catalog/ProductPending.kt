package com.selrenor.pos.catalog

import com.selrenor.pos.api.ProductWriteRequest

/** A product change not yet applied on the backend (create/edit/delete). */
data class ProductPending(
    val id: Int,
    val localUuid: String,
    val serverId: Int?,   // null = offline create (not on the backend yet)
    val op: String,       // "upsert" | "delete"
    val sku: String,
    val modifiedAt: String,
    val status: String,
    val attempts: Int,
    val lastError: String?,
    val request: ProductWriteRequest,
    val imageFile: String?,
    val imageType: String?,
) {
    /** Id of the optimistic overlay: the real one if it exists, or negative for offline creates. */
    val overlayId: Int get() = serverId ?: -id
}
