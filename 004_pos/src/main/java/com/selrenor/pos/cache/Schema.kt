package com.selrenor.pos.cache

import java.sql.Connection

/**
 * SQLite schema of the POS's local cache.
 *
 * Denormalized on purpose (price+currency+IVA inline, stock next to the
 * variant) so that the sale screen needs no joins. Quantities and
 * amounts are stored as TEXT, never as a floating-point number.
 *
 * sales_outbox is the persistent queue of invoiced sales not yet
 * sent: every row survives a restart of the register.
 *
 * The product, customer, brand and category queues follow the same
 * pattern: local_uuid identifies the local operation, status and attempts carry
 * the delivery state and last_error the latest failure.
 */
object Schema {

    /** Current user_version. */
    const val VERSION = 6

    /**
     * linkedMapOf keeps the insertion order: migrate creates the tables in this order and
     * missingTables reports in it. The keys must match the name in each CREATE statement, because
     * missingTables compares against the key, not against the SQL.
     */
    private val tables: Map<String, String> = linkedMapOf(
        // Loose configuration keys.
        "config" to "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
        // Catalog: price, currency and IVA inline.
        "products" to """CREATE TABLE IF NOT EXISTS products (
                id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL,
                group_id INTEGER NOT NULL, brand_id INTEGER, unit TEXT NOT NULL,
                price_amount TEXT NOT NULL, price_currency TEXT NOT NULL,
                iva_rate TEXT NOT NULL, image_path TEXT
            )""",
        // Categories (product_groups) and brands.
        "product_groups" to """CREATE TABLE IF NOT EXISTS product_groups (
                id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL
            )""",
        "brands" to """CREATE TABLE IF NOT EXISTS brands (
                id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL
            )""",
        // One row per variant; is_default marks the product's default variant.
        "variants" to """CREATE TABLE IF NOT EXISTS variants (
                id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, sku TEXT NOT NULL,
                barcode TEXT, size TEXT, color TEXT, is_default INTEGER NOT NULL
            )""",
        // Quantity as TEXT.
        "stock" to "CREATE TABLE IF NOT EXISTS stock (variant_id INTEGER PRIMARY KEY, quantity TEXT NOT NULL)",
        "branches" to """CREATE TABLE IF NOT EXISTS branches (
                id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT, establishment_code TEXT NOT NULL
            )""",
        "currencies" to """CREATE TABLE IF NOT EXISTS currencies (
                code TEXT PRIMARY KEY, symbol TEXT NOT NULL, name TEXT NOT NULL,
                flag TEXT NOT NULL, display_decimals INTEGER NOT NULL, is_base INTEGER NOT NULL
            )""",
        "rates" to "CREATE TABLE IF NOT EXISTS rates (currency TEXT PRIMARY KEY, rate TEXT NOT NULL, effective_at TEXT NOT NULL)",
        // id = 1: a single shift stored at a time.
        "shift" to "CREATE TABLE IF NOT EXISTS shift (id INTEGER PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL)",
        // Persistent queue of invoiced sales waiting to be sent.
        "sales_outbox" to """CREATE TABLE IF NOT EXISTS sales_outbox (
                client_uuid TEXT PRIMARY KEY,
                invoice_number TEXT NOT NULL UNIQUE,
                created_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                sent_at TEXT,
                printed_at TEXT,
                request_json TEXT NOT NULL,
                invoice_json TEXT NOT NULL
            )""",
        // Issuer data for the receipt. A single row (id = 1).
        "company" to """CREATE TABLE IF NOT EXISTS company (
                id INTEGER PRIMARY KEY CHECK (id = 1), legal_name TEXT NOT NULL, ruc TEXT NOT NULL,
                timbrado TEXT NOT NULL, valid_until TEXT
            )""",
        // Users (cashiers).
        "users" to """CREATE TABLE IF NOT EXISTS users (
                id INTEGER PRIMARY KEY, full_name TEXT NOT NULL
            )""",
        // Accounts that receive payments.
        "accounts" to """CREATE TABLE IF NOT EXISTS accounts (
                id INTEGER PRIMARY KEY, number TEXT NOT NULL, name TEXT NOT NULL,
                kind TEXT NOT NULL, currency TEXT NOT NULL
            )""",
        // Image cache: path = remote path, file = local file, fetched_at = time of the download.
        "images" to """CREATE TABLE IF NOT EXISTS images (
                path TEXT PRIMARY KEY, etag TEXT, fetched_at TEXT NOT NULL, file TEXT NOT NULL
            )""",
        // Date of the latest sync per key.
        "sync_meta" to "CREATE TABLE IF NOT EXISTS sync_meta (key TEXT PRIMARY KEY, last_sync_at TEXT NOT NULL)",
        // Queue of products created or edited locally. payload_json is the body to send;
        // image_file is the path of the local image file, or null.
        "product_outbox" to """CREATE TABLE IF NOT EXISTS product_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_uuid TEXT NOT NULL UNIQUE,
                server_id INTEGER,
                op TEXT NOT NULL,
                sku TEXT NOT NULL,
                modified_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                payload_json TEXT NOT NULL,
                image_file TEXT,
                image_type TEXT
            )""",
        // Customers. A null doc_number = no document.
        "customers" to """CREATE TABLE IF NOT EXISTS customers (
                id INTEGER PRIMARY KEY, name TEXT NOT NULL, doc_type TEXT NOT NULL,
                doc_number TEXT, phone TEXT, email TEXT, credit_enabled INTEGER NOT NULL
            )""",
        // Queue of customers created or edited locally.
        "customer_outbox" to """CREATE TABLE IF NOT EXISTS customer_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_uuid TEXT NOT NULL UNIQUE,
                server_id INTEGER,
                op TEXT NOT NULL,
                doc_number TEXT NOT NULL,
                modified_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                payload_json TEXT NOT NULL
            )""",
        // Queue of brands created or renamed locally.
        "brand_outbox" to """CREATE TABLE IF NOT EXISTS brand_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_uuid TEXT NOT NULL UNIQUE,
                server_id INTEGER,
                op TEXT NOT NULL,
                key TEXT NOT NULL,
                name TEXT NOT NULL,
                modified_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT
            )""",
        // Queue of categories (product_groups) created or renamed locally.
        "category_outbox" to """CREATE TABLE IF NOT EXISTS category_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_uuid TEXT NOT NULL UNIQUE,
                server_id INTEGER,
                op TEXT NOT NULL,
                key TEXT NOT NULL,
                name TEXT NOT NULL,
                modified_at TEXT NOT NULL,
                status TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT
            )"""
    )

    /**
     * The names are unique across the whole database, not per table; the IF NOT EXISTS clause
     * makes repeating them on each migrate harmless.
     */
    private val indexes: List<String> = listOf(
        "CREATE INDEX IF NOT EXISTS idx_variants_product ON variants(product_id)",
        "CREATE INDEX IF NOT EXISTS idx_outbox_status ON sales_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_product_outbox_status ON product_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_customer_outbox_status ON customer_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_brand_outbox_status ON brand_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_category_outbox_status ON category_outbox(status)",
    )

    /**
     * Each Triple is (table, column, SQL type). Only additive changes fit here: renaming or
     * removing a column needs a different migration.
     */
    private val addedColumns: List<Triple<String, String, String>> = listOf(
        // Columns added to existing tables: databases already created receive them without
        // losing the cached rows.
        Triple("products", "brand_id", "INTEGER"),
    )

    /** Creates the schema and advances user_version. Idempotent (IF NOT EXISTS). */
    fun migrate(conn: Connection) {
        // A single Statement is reused for all the DDL; each executeUpdate runs on its own, so a
        // failure partway through leaves the tables already created, and a second call continues
        // thanks to IF NOT EXISTS.
        conn.createStatement().use { st ->
            tables.values.forEach { st.executeUpdate(it) }
            // Runs after every CREATE TABLE IF NOT EXISTS, so on a fresh database the column
            // already exists in the create and is skipped here; on an older database the table
            // kept its old shape and only this ALTER adds the column. Removing the hasColumn check
            // would make the second run fail, since SQLite rejects adding a column that already
            // exists.
            addedColumns.forEach { (table, column, type) ->
                if (!hasColumn(conn, table, column)) {
                    // Table, column and type come only from the fixed addedColumns list, never
                    // from input, so they are interpolated directly; SQLite does not accept bound
                    // parameters in DDL. A new column added here must also be in the matching
                    // CREATE TABLE so that new and old databases end up with the same columns.
                    st.executeUpdate("ALTER TABLE $table ADD COLUMN $column $type")
                }
            }
            // Indexes go after the tables and the added columns, because CREATE INDEX fails if its
            // table or column does not exist yet.
            indexes.forEach { st.executeUpdate(it) }
            st.executeUpdate("PRAGMA user_version = $VERSION")
        }
    }

    /** PRAGMA table_info: does the table already have this column? (idempotent additive migration). */
    private fun hasColumn(conn: Connection, table: String, column: String): Boolean {
        // Opens its own Statement instead of reusing the one from migrate, which is still in use
        // by the outer loop.
        conn.createStatement().use { st ->
            st.executeQuery("PRAGMA table_info($table)").use { rs ->
                while (rs.next()) if (rs.getString("name") == column) return true
            }
        }
        // It also returns false if the table does not exist, because table_info then returns no
        // rows.
        return false
    }

    /** Tables the schema declares that do not exist. Empty = complete schema. */
    fun missingTables(conn: Connection): List<String> {
        // The comparison is exact against TABLE_NAME, so a table created with different casing
        // would count as missing.
        val present = mutableSetOf<String>()
        // "%" with type TABLE lists only ordinary tables; indexes and views do not appear, so
        // missingTables checks only the tables declared in the map.
        conn.metaData.getTables(null, null, "%", arrayOf("TABLE")).use { rs ->
            while (rs.next()) present.add(rs.getString("TABLE_NAME"))
        }
        // Keeps the declaration order of the map: missingTables returns the missing ones in
        // creation order, and an empty list means all of them exist.
        return tables.keys.filter { it !in present }
    }
}
