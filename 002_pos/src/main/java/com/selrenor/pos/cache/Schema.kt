package com.selrenor.pos.cache

import java.sql.Connection

/**
 * Embedded SQLite schema, versioned by `PRAGMA user_version` (absent file reads
 * 0). Only forward creation happens here, so [migrate] simply brings an
 * older/fresh database up to [VERSION].
 */
object Schema {
    private const val VERSION = 1

    fun migrate(conn: Connection) {
        val current = conn.createStatement().use { st ->
            st.executeQuery("PRAGMA user_version").use { rs -> rs.getInt(1) }
        }
        // A database already at or past VERSION is left untouched, so a newer file is never
        // rewritten by older code.
        if (current >= VERSION) return
        // Every statement uses IF NOT EXISTS, so a run cut short before the version bump can
        // safely repeat the whole block.
        conn.createStatement().use { st ->
            // Key/value bag for small scalar settings.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT NOT NULL)")

            // Product catalog. Prices and rates are stored as TEXT so amounts round-trip exactly.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS products (
                    id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL,
                    group_id INTEGER NOT NULL, unit TEXT NOT NULL,
                    price_amount TEXT NOT NULL, price_currency TEXT NOT NULL,
                    iva_rate TEXT NOT NULL, image_path TEXT
                )""",
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS product_groups (
                    id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL
                )""",
            )

            // A product may fan out to several purchasable variants; stock lives per variant.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS variants (
                    id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, sku TEXT NOT NULL,
                    barcode TEXT, size TEXT, color TEXT, is_default INTEGER NOT NULL
                )""",
            )
            // Variants are looked up by product, so product_id gets its own index.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_variants_product ON variants(product_id)")
            // Quantity is TEXT like the amounts, and variant_id as the key allows at most one
            // stock row per variant.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS stock (variant_id INTEGER PRIMARY KEY, quantity TEXT NOT NULL)")

            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS branches (
                    id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT, establishment_code TEXT NOT NULL
                )""",
            )

            // Currency registry; the rates table carries one current rate per currency.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS currencies (
                    code TEXT PRIMARY KEY, symbol TEXT NOT NULL, name TEXT NOT NULL,
                    flag TEXT NOT NULL, display_decimals INTEGER NOT NULL, is_base INTEGER NOT NULL
                )""",
            )
            // The currency key keeps a single rate per currency; storing a new rate means
            // replacing the row.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS rates (currency TEXT PRIMARY KEY, rate TEXT NOT NULL, effective_at TEXT NOT NULL)")

            // At most one shift at a time -> a single row (id = 1) holding a serialized payload.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS shift (id INTEGER PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL)")

            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS users (
                    id INTEGER PRIMARY KEY, full_name TEXT NOT NULL
                )""",
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS accounts (
                    id INTEGER PRIMARY KEY, number TEXT NOT NULL, name TEXT NOT NULL,
                    kind TEXT NOT NULL, currency TEXT NOT NULL
                )""",
            )

            // Image-cache index: one row per image path, holding the last-seen ETag,
            // when it was fetched, and the cached file name.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS images (
                    path TEXT PRIMARY KEY, etag TEXT, fetched_at TEXT NOT NULL, file TEXT NOT NULL
                )""",
            )

            // When each part of the local mirror was last synced with the server.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS sync_meta (key TEXT PRIMARY KEY, last_sync_at TEXT NOT NULL)")

            // The version is written last, so a failure in an earlier statement leaves the old
            // number and the next start retries.
            st.executeUpdate("PRAGMA user_version = $VERSION")
        }
    }
}
