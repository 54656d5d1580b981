package com.selrenor.pos.catalog

/**
 * {@code brand_outbox}. Cola offline de operaciones pendientes sobre marcas.
 *
 * La edición [upsert] colapsa con la "creación offline" previa de la misma clave, de modo que
 * solo queda la última captura.
 *
 * Toda operación SQLite va en [Db.transaction]; el despacho de red sale en [BrandPusher].
 */
object BrandOutbox : ClassificationOutbox("brand_outbox")
