package com.selrenor.pos.catalog

/**
 * Una operación pendiente —la superposición de la pantalla y el insumo del despachador—:
 * - [serverId] NULL significa que la entrada es una "creación offline" y el servidor aún no conoce la
 *   fila.
 * - [op] es "upsert" o "delete".
 * - [status] es PENDING|REJECTED.
 */
data class ClassificationPending(
    val id: Int,
    val localUuid: String,
    val serverId: Int?,
    val op: String,
    val key: String,
    val name: String,
    val modifiedAt: String,
    val status: String,
    val attempts: Int,
    val lastError: String?,
) {
    /** Identificador del ítem en la pantalla: el id del servidor si existe; para las creaciones
     *  offline -id, negativo para no chocar con los ids del servidor. */
    val overlayId: Int get() = serverId ?: -id
}
