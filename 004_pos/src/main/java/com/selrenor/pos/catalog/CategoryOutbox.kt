package com.selrenor.pos.catalog

/**
 * {@code category_outbox}. Réplica de [BrandOutbox] para categorías (mismas reglas y
 * semántica). Ops: "upsert"|"delete". Status: "PENDING"|"REJECTED".
 */
object CategoryOutbox : ClassificationOutbox("category_outbox")
