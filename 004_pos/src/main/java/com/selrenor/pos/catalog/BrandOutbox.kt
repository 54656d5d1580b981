package com.selrenor.pos.catalog

/**
 * {@code brand_outbox}. Offline queue of pending operations on brands.
 *
 * An [upsert] edit collapses with the earlier "offline create" of the same key, so that only
 * the latest capture remains.
 *
 * Every SQLite operation runs in [Db.transaction]; the network dispatch happens in [BrandPusher].
 */
object BrandOutbox : ClassificationOutbox("brand_outbox")
