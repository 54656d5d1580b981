package com.selrenor.pos.catalog

/**
 * {@code category_outbox}. A replica of [BrandOutbox] for categories (same rules and
 * semantics). Ops: "upsert"|"delete". Status: "PENDING"|"REJECTED".
 */
object CategoryOutbox : ClassificationOutbox("category_outbox")
