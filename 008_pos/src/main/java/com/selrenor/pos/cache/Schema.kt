package com.selrenor.pos.cache

import java.sql.Connection

/** Desktop cache schema. */
object Schema {
    const val VERSION = 5

    /**
     * Each key has to match the table name in its SQL, because missingTables checks the keys
     * against database metadata. linkedMapOf keeps insertion order, so tables are created in the
     * order listed. The CHECK (id = 1) on shift and company limits each of them to a single row.
     * Amounts, rates and quantities are stored as TEXT columns.
     */
    private val tables = linkedMapOf(
        "config" to
            "CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
        "products" to
            """CREATE TABLE IF NOT EXISTS products (
                id INTEGER PRIMARY KEY, sku TEXT NOT NULL, barcode TEXT, name TEXT NOT NULL,
                group_id INTEGER NOT NULL, unit TEXT NOT NULL,
                price_amount TEXT NOT NULL, price_currency TEXT NOT NULL,
                iva_rate TEXT NOT NULL, image_path TEXT
            )""",
        "product_groups" to
            """CREATE TABLE IF NOT EXISTS product_groups (
                id INTEGER PRIMARY KEY, key TEXT NOT NULL, name TEXT NOT NULL
            )""",
        "variants" to
            """CREATE TABLE IF NOT EXISTS variants (
                id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, sku TEXT NOT NULL,
                barcode TEXT, size TEXT, color TEXT, is_default INTEGER NOT NULL
            )""",
        "stock" to
            "CREATE TABLE IF NOT EXISTS stock (variant_id INTEGER PRIMARY KEY, quantity TEXT NOT NULL)",
        "branches" to
            """CREATE TABLE IF NOT EXISTS branches (
                id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT, establishment_code TEXT NOT NULL
            )""",
        "currencies" to
            """CREATE TABLE IF NOT EXISTS currencies (
                code TEXT PRIMARY KEY, symbol TEXT NOT NULL, name TEXT NOT NULL,
                flag TEXT NOT NULL, display_decimals INTEGER NOT NULL, is_base INTEGER NOT NULL
            )""",
        "rates" to
            "CREATE TABLE IF NOT EXISTS rates (currency TEXT PRIMARY KEY, rate TEXT NOT NULL, effective_at TEXT NOT NULL)",
        "shift" to
            "CREATE TABLE IF NOT EXISTS shift (id INTEGER PRIMARY KEY CHECK (id = 1), payload TEXT NOT NULL)",
        "sales_outbox" to
            """CREATE TABLE IF NOT EXISTS sales_outbox (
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
        "company" to
            """CREATE TABLE IF NOT EXISTS company (
                id INTEGER PRIMARY KEY CHECK (id = 1), legal_name TEXT NOT NULL, ruc TEXT NOT NULL,
                timbrado TEXT NOT NULL, valid_until TEXT
            )""",
        "users" to
            """CREATE TABLE IF NOT EXISTS users (
                id INTEGER PRIMARY KEY, full_name TEXT NOT NULL
            )""",
        "accounts" to
            """CREATE TABLE IF NOT EXISTS accounts (
                id INTEGER PRIMARY KEY, number TEXT NOT NULL, name TEXT NOT NULL,
                kind TEXT NOT NULL, currency TEXT NOT NULL
            )""",
        "images" to
            """CREATE TABLE IF NOT EXISTS images (
                path TEXT PRIMARY KEY, etag TEXT, fetched_at TEXT NOT NULL, file TEXT NOT NULL
            )""",
        "sync_meta" to
            "CREATE TABLE IF NOT EXISTS sync_meta (key TEXT PRIMARY KEY, last_sync_at TEXT NOT NULL)",
        // Outbox of pending offline product changes; `server_id` stays null until known.
        "product_outbox" to
            """CREATE TABLE IF NOT EXISTS product_outbox (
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
        // Cached customers and the outbox of pending offline customer changes.
        "customers" to
            """CREATE TABLE IF NOT EXISTS customers (
                id INTEGER PRIMARY KEY, name TEXT NOT NULL, doc_type TEXT NOT NULL,
                doc_number TEXT, phone TEXT, email TEXT, credit_enabled INTEGER NOT NULL
            )""",
        "customer_outbox" to
            """CREATE TABLE IF NOT EXISTS customer_outbox (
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
    )

    /**
     * These statements run only after all tables exist, because each index refers to a table
     * created above. The status indexes support lookups of outbox rows by their state.
     */
    private val indexes = listOf(
        "CREATE INDEX IF NOT EXISTS idx_variants_product ON variants(product_id)",
        "CREATE INDEX IF NOT EXISTS idx_outbox_status ON sales_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_product_outbox_status ON product_outbox(status)",
        "CREATE INDEX IF NOT EXISTS idx_customer_outbox_status ON customer_outbox(status)",
    )

    /**
     * The statements do not run inside a transaction. If one fails, the SQLException propagates,
     * the remaining statements are skipped, and tables created earlier stay in place.
     */
    fun migrate(conn: Connection) {
        // A single Statement runs every DDL statement and is closed afterwards by use.
        conn.createStatement().use { st ->
            tables.values.forEach { st.executeUpdate(it) }
            // Index statements run after the table loop has finished.
            indexes.forEach { st.executeUpdate(it) }
            st.executeUpdate("PRAGMA user_version = $VERSION")
        }
    }

    /** Names from [tables] absent from the database's table metadata. */
    fun missingTables(conn: Connection): List<String> {
        // Holds the table names exactly as the driver reports them; the later key lookup is
        // case-sensitive.
        val present = mutableSetOf<String>()
        // The "%" pattern matches every name, and the "TABLE" type filter leaves out views and
        // indexes. Null catalog and schema arguments put no limit on either.
        conn.metaData.getTables(null, null, "%", arrayOf("TABLE")).use { rs ->
            while (rs.next()) present.add(rs.getString("TABLE_NAME"))
        }
        // Returns the missing names in map order. For example, if only customers and
        // customer_outbox are absent, the result is [customers, customer_outbox], and an empty
        // list means every table exists.
        return tables.keys.filter { it !in present }
    }
}
