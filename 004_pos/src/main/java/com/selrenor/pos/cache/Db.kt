package com.selrenor.pos.cache

import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Small SQLite layer over one long-lived connection.
 *
 * All SQLite work here funnels through [withConnection], so the single
 * shared connection is serialized by construction -- callers cannot interleave
 * statements, which keeps [transaction]'s commit/rollback window safe without
 * any extra locking scheme.
 */
object Db {
    @Volatile private var connection: Connection? = null

    /** Opens the database file if needed. Safe to call more than once. */
    fun init() { withConnection { } }

    /** Runs [block] against the single shared connection, opening it lazily. */
    @Synchronized
    fun <T> withConnection(block: (Connection) -> T): T {
        // Runs under the object's monitor, so two first callers cannot both open a connection;
        // only a fully migrated connection is ever cached.
        val conn = connection ?: open().also { connection = it }
        return block(conn)
    }

    private fun open(): Connection {
        val conn = DriverManager.getConnection("jdbc:sqlite:${AppPaths.databaseFile}")
        // WAL is set before migration so schema changes run under the same journal mode as later
        // work.
        conn.createStatement().use { it.execute("PRAGMA journal_mode = WAL") }
        try {
            Schema.migrate(conn)
        } catch (e: SQLException) {
            Log.error("db", "Cache schema migration failed at ${AppPaths.databaseFile}", e)
            // Close failures are swallowed so the SchemaException, not a close error, reaches the
            // caller.
            runCatching { conn.close() }
            throw SchemaException("No se pudo actualizar la base de datos local.", e)
        }
        // The schema must be fully migrated. Fail HERE -- before the connection
        // is ever cached -- if any table is still missing.
        val missing = Schema.missingTables(conn)
        if (missing.isNotEmpty()) {
            Log.error("db", "Cache schema incomplete after migration; missing: ${missing.joinToString()}")
            runCatching { conn.close() }
            throw SchemaException("La base de datos local está desactualizada (faltan tablas: ${missing.joinToString()}).")
        }
        Log.info("db", "Cache schema ready (v6) at ${AppPaths.databaseFile}")
        return conn
    }

    /** Drops the cached connection so the next call reopens (and re-migrates). */
    @Synchronized
    @Throws(SQLException::class)
    fun reset() {
        // If close throws, connection is not cleared and the failed connection stays cached.
        connection?.close()
        connection = null
    }

    fun exec(sql: String, vararg params: Any?) {
        withConnection { conn ->
            conn.prepareStatement(sql).use { st -> bind(st, params); st.executeUpdate() }
        }
    }

    /**
     * Returns the affected row count, unlike exec.
     */
    fun update(sql: String, vararg params: Any?): Int = withConnection { conn ->
        conn.prepareStatement(sql).use { st -> bind(st, params); st.executeUpdate() }
    }

    fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> =
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
            }
        }

    /**
     * The full result is still read and mapped; only the first row is returned, or null when there
     * are none.
     */
    fun <T> queryOne(sql: String, vararg params: Any?, map: (ResultSet) -> T): T? =
        query(sql, *params, map = map).firstOrNull()

    /**
     * Runs [block] inside a single database transaction on the shared
     * connection. Commits on success, rolls back and rethrows on any exception.
     */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { conn ->
        // Catch re-entrancy instead of corrupting the outer transaction: a nested
        // call would otherwise setAutoCommit(false) again on the SAME connection
        // and the inner commit/rollback -- plus the outer finally's
        // setAutoCommit(true) -- would end the outer transaction early.
        check(conn.autoCommit) { "nested Db.transaction is not supported (shared connection)" }
        // Autocommit stays off only for the duration of block; every statement block issues joins
        // this one commit or rollback.
        conn.autoCommit = false
        try {
            val result = block(conn)
            conn.commit()
            result
        } catch (e: Exception) {
            Log.error("db", "transaction rolled back", e)
            // If rollback itself throws, that exception replaces e and the finally still restores
            // autocommit.
            conn.rollback()
            throw e
        } finally {
            // Restored even on failure so later exec/query calls commit on their own again.
            conn.autoCommit = true
        }
    }

    private fun bind(st: PreparedStatement, params: Array<out Any?>) {
        // JDBC parameter indexes are 1-based, so params[0] binds to placeholder 1; a null param is
        // passed to setObject as-is.
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
    }
}
