/*
 * Keeps one lazily opened JDBC connection to the SQLite file at AppPaths.databaseFile and runs all
 * cache reads and writes through it. The first call to withConnection opens the file, switches it
 * to WAL journaling, applies Schema.migrate and checks that every table exists before storing the
 * connection. Every public operation goes through withConnection, which locks on this object, so
 * calls from any thread take turns on that one connection. reset closes it and clears the field,
 * so the next call opens the file and migrates again.
 */
package com.selrenor.pos.cache

import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Local SQLite cache.
 * A single connection serialized by synchronized access. Call [init] at startup.
 */
object Db {
    /**
     * Null before the first withConnection call and after reset; assigned only while the object's
     * lock is held.
     */
    @Volatile private var connection: Connection? = null

    /**
     * On a migration error or a missing table, the connection is closed before the exception is
     * thrown, so withConnection never stores a half-prepared connection and the next call tries
     * again from scratch.
     */
    private fun open(): Connection {
        val conn = DriverManager.getConnection("jdbc:sqlite:${AppPaths.databaseFile}")
        conn.createStatement().use { it.execute("PRAGMA journal_mode = WAL") }
        try {
            Schema.migrate(conn)
        } catch (e: SQLException) {
            Log.error("db", "Cache schema migration failed at ${AppPaths.databaseFile}", e)
            runCatching { conn.close() }
            throw SchemaException("No se pudo actualizar la base de datos local.", e)
        }
        // Fail fast if any table is still missing after migration.
        val missing = Schema.missingTables(conn)
        if (missing.isNotEmpty()) {
            Log.error("db", "Cache schema incomplete after migration; missing: ${missing.joinToString()}")
            runCatching { conn.close() }
            throw SchemaException(
                "La base de datos local está desactualizada (faltan tablas: ${missing.joinToString()}).",
            )
        }
        Log.info("db", "Cache schema ready (v${Schema.VERSION}) at ${AppPaths.databaseFile}")
        return conn
    }

    /** Opens the connection and runs migrations once at startup. */
    fun init() {
        withConnection { /* force open + migrate */ }
    }

    fun <T> withConnection(block: (Connection) -> T): T = synchronized(this) {
        // Opens and caches the connection on first use; when open throws, the field stays null and
        // the exception reaches the caller.
        val conn = connection ?: open().also { connection = it }
        block(conn)
    }

    /** Closes the cache connection; used before deleting the database file. */
    @Synchronized
    @Throws(SQLException::class)
    fun reset() {
        connection?.close()
        connection = null
    }

    fun exec(sql: String, vararg params: Any?) {
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeUpdate()
            }
        }
    }

    fun update(sql: String, vararg params: Any?): Int = withConnection { conn ->
        conn.prepareStatement(sql).use { st ->
            bind(st, params)
            st.executeUpdate()
        }
    }

    fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> =
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeQuery().use { rs ->
                    val out = ArrayList<T>()
                    while (rs.next()) out.add(map(rs))
                    out
                }
            }
        }

    /**
     * Runs the whole query and maps every matching row, then returns the first one or null; the
     * SQL needs its own LIMIT to stop early.
     */
    fun <T> queryOne(sql: String, vararg params: Any?, map: (ResultSet) -> T): T? =
        query(sql, *params, map = map).firstOrNull()

    /** Runs [block] inside a transaction (autocommit off), rolling back on failure. */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { conn ->
        conn.autoCommit = false
        try {
            val result = block(conn)
            conn.commit()
            result
        } catch (e: Exception) {
            Log.error("db", "exec failed", e)
            // Undoes the block's writes, then rethrows the original exception to the caller.
            conn.rollback()
            throw e
        } finally {
            // Autocommit is turned back on because exec and update share this connection and rely
            // on each statement committing by itself.
            conn.autoCommit = true
        }
    }

    private fun bind(st: PreparedStatement, params: Array<out Any?>) {
        // JDBC parameter indexes start at 1, so params[0] binds to the first ? placeholder.
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
    }
}
