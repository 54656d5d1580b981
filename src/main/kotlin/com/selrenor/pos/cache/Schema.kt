/*
 * Holds the DDL for the local SQLite cache and applies it to a JDBC connection. The object keeps
 * no mutable state, only fixed lists of statements. migrate runs its steps in a fixed order: it
 * drops the legacy tables, creates the tables, adds missing columns, creates the indexes and
 * finally stamps the version. missingTables compares the declared table names with those the
 * driver reports, so a caller can check what exists without running any DDL.
 */
package com.selrenor.pos.cache

import java.sql.Connection

/**
 * Schema + migration of the local cache. Idempotent ([CREATE TABLE IF NOT EXISTS]); it stamps the
 * version via PRAGMA user_version ([VERSION]).
 */
object Schema {
    /**
     * migrate writes this value to user_version as its last step; nothing in this object reads it
     * back or compares it.
     */
    const val VERSION = 8

    /**
     * linkedMapOf keeps insertion order, so tables are created in this order; each key must equal
     * the table name inside its statement, because missingTables compares keys and never parses
     * the SQL. The CHECK (id = 1) on shift and company allows each of them one row at most.
     */
    private val tables: Map<String, String> = linkedMapOf(
        "config" to "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
        "products" to """CREATE TABLE IF NOT EXISTS products (
                id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL,
                group_id INTEGER NOT NULL, brand_id INTEGER, unit TEXT NOT NULL,
                price_amount TEXT NOT NULL, price_currency TEXT NOT NULL,
                iva_rate TEXT NOT NULL, image_path TEXT
            )""",
        "product_groups" to "CREATE TABLE IF NOT EXISTS product_groups (\n                id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL\n            )",
        "brands" to "CREATE TABLE IF NOT EXISTS brands (\n                id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL\n            )",
        "variants" to """CREATE TABLE IF NOT EXISTS variants (
                id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, sku TEXT NOT NULL,
                barcode TEXT, size TEXT, color TEXT, is_default INTEGER NOT NULL
            )""",
        "stock" to "CREATE TABLE IF NOT EXISTS stock (variant_id INTEGER PRIMARY KEY, quantity TEXT NOT NULL)",
        "branches" to "CREATE TABLE IF NOT EXISTS branches (\n                id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT, establishment_code TEXT NOT NULL\n            )",
        "currencies" to """CREATE TABLE IF NOT EXISTS currencies (
                code TEXT PRIMARY KEY, symbol TEXT NOT NULL, name TEXT NOT NULL,
                flag TEXT NOT NULL, display_decimals INTEGER NOT NULL, is_base INTEGER NOT NULL
            )""",
        "rates" to "CREATE TABLE IF NOT EXISTS rates (currency TEXT PRIMARY KEY, rate TEXT NOT NULL, effective_at TEXT NOT NULL)",
        "shift" to "CREATE TABLE IF NOT EXISTS shift (id INTEGER PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL)",
        "outbox" to """CREATE TABLE IF NOT EXISTS outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity_name TEXT NOT NULL,
                entity_id TEXT NOT NULL,
                local_uuid TEXT NOT NULL,
                action TEXT NOT NULL,
                remote_id INTEGER,
                created_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                sent_at TEXT,
                printed_at TEXT,
                payload_json TEXT NOT NULL
            )""",
        "company" to "CREATE TABLE IF NOT EXISTS company (\n                id INTEGER PRIMARY KEY CHECK (id = 1), legal_name TEXT NOT NULL, ruc TEXT NOT NULL,\n                timbrado TEXT NOT NULL, valid_until TEXT\n            )",
        "users" to "CREATE TABLE IF NOT EXISTS users (\n                id INTEGER PRIMARY KEY, full_name TEXT NOT NULL\n            )",
        "accounts" to "CREATE TABLE IF NOT EXISTS accounts (\n                id INTEGER PRIMARY KEY, number TEXT NOT NULL, name TEXT NOT NULL,\n                kind TEXT NOT NULL, currency TEXT NOT NULL\n            )",
        "images" to "CREATE TABLE IF NOT EXISTS images (\n                path TEXT PRIMARY KEY, etag TEXT, fetched_at TEXT NOT NULL, file TEXT NOT NULL\n            )",
        "sync_meta" to "CREATE TABLE IF NOT EXISTS sync_meta (key TEXT PRIMARY KEY, last_sync_at TEXT NOT NULL)",
        "customers" to """CREATE TABLE IF NOT EXISTS customers (
                id INTEGER PRIMARY KEY, name TEXT NOT NULL, doc_type TEXT NOT NULL,
                doc_number TEXT, phone TEXT, email TEXT, credit_enabled INTEGER NOT NULL
            )""",
    )

    /**
     * These run after the tables and added columns exist, since each one refers to columns of
     * those tables.
     */
    private val indexes: List<String> = listOf(
        "CREATE INDEX IF NOT EXISTS idx_variants_product ON variants(product_id)",
        "CREATE INDEX IF NOT EXISTS idx_outbox_status ON outbox(status, id)",
        "CREATE INDEX IF NOT EXISTS idx_outbox_entity ON outbox(entity_name, local_uuid)",
    )

    // Legacy tables; they are dropped if they still exist.
    private val droppedTables: List<String> = listOf(
        "sales_outbox", "shift_outbox", "product_outbox", "customer_outbox", "brand_outbox", "category_outbox",
    )

    // Columns added to a pre-existing table; SQLite has no "ADD COLUMN IF NOT EXISTS", so they
    // have to be looked up with PRAGMA table_info.
    private val addedColumns: List<Triple<String, String, String>> = listOf(Triple("products", "brand_id", "INTEGER"))

    /**
     * Drops the legacy tables, creates every missing table/index and adds with ALTER TABLE ADD the
     * [addedColumns] that are missing. Each step is a no-op if it was already applied.
     */
    fun migrate(conn: Connection) {
        // One Statement is reused for every update; hasColumn opens its own statement on the same
        // connection while this one is still open.
        conn.createStatement().use { st ->
            for (old in droppedTables) st.executeUpdate("DROP TABLE IF EXISTS $old")
            // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a column added to
            // one of these strings never reaches an older database; addedColumns covers that case.
            tables.values.forEach(st::executeUpdate)
            for ((table, column, type) in addedColumns) {
                // Example: if products predates brand_id, the CREATE above is skipped, hasColumn
                // returns false and brand_id INTEGER is added, with null in existing rows; on a
                // fresh database the CREATE already includes it, so nothing runs.
                if (!hasColumn(conn, table, column)) st.executeUpdate("ALTER TABLE $table ADD COLUMN $column $type")
            }
            indexes.forEach(st::executeUpdate)
            // If any earlier statement throws, control never reaches this line and user_version
            // keeps its previous value.
            st.executeUpdate("PRAGMA user_version = $VERSION")
        }
    }

    /**
     * table_info yields one row per column, with the column name under "name"; the return from
     * inside the inline use blocks still closes both resources, and a table that does not exist
     * yields no rows, giving false.
     */
    private fun hasColumn(conn: Connection, table: String, column: String): Boolean =
        conn.createStatement().use { st ->
            st.executeQuery("PRAGMA table_info($table)").use { rs ->
                while (rs.next()) if (rs.getString("name") == column) return true
            }
            false
        }

    /** Names of the schema's tables that do not exist yet in [conn]. Empty ⟹ the schema is complete. */
    fun missingTables(conn: Connection): List<String> {
        val present = mutableSetOf<String>()
        // The "%" pattern with type TABLE lists every table the driver reports, and the names are
        // matched exactly against the keys.
        conn.metaData.getTables(null, null, "%", arrayOf("TABLE")).use { rs ->
            while (rs.next()) present.add(rs.getString("TABLE_NAME"))
        }
        // Only table names are compared, in map order; legacy tables, indexes, added columns and
        // user_version are not consulted.
        return tables.keys.filter { it !in present }
    }
}
