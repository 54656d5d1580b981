package com.selrenor.pos.catalog

import com.selrenor.pos.api.ProductWriteRequest

/** Cambio de producto aún no aplicado en el backend (alta/edición/baja). */
data class ProductPending(
    val id: Int,
    val localUuid: String,
    val serverId: Int?,   // null = alta en offline (no existe en el backend aún)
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
    /** Id del overlay optimista: el real si existe, o negativo para las altas offline. */
    val overlayId: Int get() = serverId ?: -id
}
