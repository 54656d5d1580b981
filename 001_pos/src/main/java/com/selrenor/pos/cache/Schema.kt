package com.selrenor.pos.cache

import java.sql.Connection

/**
 * Versioned SQLite schema for the POS cache.
 */
internal object Schema {
    private const val VERSION = 2

    /**
     * Must run on a connection before the cache tables are used; it does nothing when the stored
     * version is at or above VERSION, so a stored 2 or 3 skips every statement.
     */
    fun migrate(conn: Connection) {
        // user_version is an integer SQLite keeps in the database header and it starts at 0 in a
        // new file, so a fresh database gets all tables.
        val current = conn.createStatement().use { st ->
            st.executeQuery("PRAGMA user_version").use { rs -> rs.getInt(1) }
        }
        if (current >= VERSION) return
        conn.createStatement().use { st ->
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT NOT NULL)"""
            )
            // Prices and IVA rates are TEXT columns rather than REAL, so amounts are kept as
            // strings and not as floating-point values.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS products (
                    id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL,
                    group_id INTEGER NOT NULL, unit TEXT NOT NULL,
                    price_amount TEXT NOT NULL, price_currency TEXT NOT NULL,
                    iva_rate TEXT NOT NULL, image_path TEXT
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS product_groups (
                    id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS variants (
                    id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, sku TEXT NOT NULL,
                    barcode TEXT, size TEXT, color TEXT, is_default INTEGER NOT NULL
                )"""
            )
            // Index on product_id lets the variants of one product be looked up without scanning
            // the whole table.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_variants_product ON variants(product_id)")
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS stock (variant_id INTEGER PRIMARY KEY, quantity TEXT NOT NULL)"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS branches (
                    id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT, establishment_code TEXT NOT NULL
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS currencies (
                    code TEXT PRIMARY KEY, symbol TEXT NOT NULL, name TEXT NOT NULL,
                    flag TEXT NOT NULL, display_decimals INTEGER NOT NULL, is_base INTEGER NOT NULL
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS rates (currency TEXT PRIMARY KEY, rate TEXT NOT NULL, effective_at TEXT NOT NULL)"""
            )
            // CHECK (id = 1) limits shift to a single row, so it holds at most one payload at a
            // time; company uses the same rule.
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS shift (id INTEGER PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL)"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS company (
                    id INTEGER PRIMARY KEY CHECK (id = 1), legal_name TEXT NOT NULL, ruc TEXT NOT NULL,
                    timbrado TEXT NOT NULL, valid_until TEXT
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS users (
                    id INTEGER PRIMARY KEY, full_name TEXT NOT NULL
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS accounts (
                    id INTEGER PRIMARY KEY, number TEXT NOT NULL, name TEXT NOT NULL,
                    kind TEXT NOT NULL, currency TEXT NOT NULL
                )"""
            )
            st.executeUpdate(
                """CREATE TABLE IF NOT EXISTS images (
                    path TEXT PRIMARY KEY, etag TEXT, fetched_at TEXT NOT NULL, file TEXT NOT NULL
                )"""
            )
            st.executeUpdate("CREATE TABLE IF NOT EXISTS sync_meta (key TEXT PRIMARY KEY, last_sync_at TEXT NOT NULL)")
            // Stamped last, after every CREATE has succeeded; if a statement throws, the version
            // keeps its old value and the next call runs the statements again.
            st.executeUpdate("PRAGMA user_version = $VERSION")
        }
    }
}
