package com.selrenor.pos.cache

import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Local SQLite cache with a single connection shared across threads.
 *
 * Threading design:
 *  - [withConnection] guards the shared handle with a lock; [transaction] holds
 *    that lock for the whole block, so any other thread touching the DB waits
 *    until the transaction commits or rolls back.
 */
object Db {

    @Volatile
    private var connection: Connection? = null

    private fun open(): Connection {
        val conn = DriverManager.getConnection("jdbc:sqlite:${AppPaths.databaseFile}")
        conn.createStatement().use { it.execute("PRAGMA journal_mode = WAL") }
        try {
            Schema.migrate(conn)
        } catch (e: SQLException) {
            Log.error("db", "Cache schema migration failed at ${AppPaths.databaseFile}", e)
            // The half-opened handle is closed before throwing so it is never cached in the
            // connection field; the next call retries the open from scratch.
            runCatching { conn.close() }
            throw SchemaException("No se pudo actualizar la base de datos local.", e)
        }
        // A migration that completes without error can still leave tables absent, so the schema is
        // verified separately before the connection is accepted.
        val missing = Schema.missingTables(conn)
        if (missing.isNotEmpty()) {
            Log.error("db", "Cache schema incomplete after migration; missing: ${missing.joinToString()}")
            runCatching { conn.close() }
            throw SchemaException(
                "La base de datos local está desactualizada (faltan tablas: ${missing.joinToString()}).",
            )
        }
        Log.info("db", "Cache schema ready (v8) at ${AppPaths.databaseFile}")
        return conn
    }

    /** Wakes the DB at startup so a bad schema surfaces at boot, not the next button. */
    fun init() {
        // The empty block only forces open(), so a SchemaException is thrown here at startup.
        withConnection { }
    }

    /**
     * Runs [block] against the shared connection, opening it on first use.
     * Synchronized so threads can never interleave a reopen-vs-use. The lock
     * is reentrant, so nested calls (e.g. queries inside a transaction) work
     * and [transaction] keeps the lock for its whole duration.
     */
    @Synchronized
    fun <T> withConnection(block: (Connection) -> T): T {
        // Opens lazily under the lock, so two threads can never both open a connection; the
        // @Volatile field stays readable outside the lock.
        val current = connection ?: open().also { connection = it }
        return block(current)
    }

    /**
     * Closes the shared connection. The next operation reopens it transparently.
     */
    @Synchronized
    @Throws(SQLException::class)
    fun reset() {
        connection?.close()
        // Cleared only if close() succeeds; a close that throws leaves the old handle in place.
        connection = null
    }

    /** Executes a write statement with positional params. */
    fun exec(sql: String, vararg params: Any?) {
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeUpdate()
            }
        }
    }

    /** Executes UPDATE/DELETE/REPLACE and returns the affected rows. */
    fun update(sql: String, vararg params: Any?): Int =
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeUpdate()
            }
        }

    /** Runs a SELECT mapping each row. */
    fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> = withConnection { conn ->
        conn.prepareStatement(sql).use { st ->
            bind(st, params)
            st.executeQuery().use { rs ->
                val out = mutableListOf<T>()
                // Materializes every row before the ResultSet closes, so mapped values must not
                // keep rs.
                while (rs.next()) out += map(rs)
                out
            }
        }
    }

    /** First row of a SELECT, or null. */
    fun <T> queryOne(sql: String, vararg params: Any?, map: (ResultSet) -> T): T? =
        query(sql, *params, map = map).firstOrNull()

    /**
     * Wraps [block] in a transaction, keeping the global connection lock for
     * its whole duration: no other thread can issue a query until the commit
     * or rollback — this is what keeps the shared connection isolated in
     * explicit transactions. Not reentrant: a nested call throws instead of
     * silently committing the outer work mid-way.
     */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { conn ->
        check(conn.autoCommit) { "nested Db.transaction is not supported (shared connection)" }
        // Turning autocommit off begins the transaction; the check above relies on it, since a
        // nested call sees false and throws instead of committing the outer work early.
        conn.autoCommit = false
        try {
            val result = block(conn)
            conn.commit()
            result
        } catch (e: Exception) {
            Log.error("db", "transaction rolled back", e)
            // The original exception is rethrown after the rollback, so callers see the failure
            // from the block, not a wrapper.
            conn.rollback()
            throw e
        } finally {
            // Runs after both commit and rollback, so the shared connection goes back to
            // autocommit for the next caller; a connection left in manual mode would make every
            // later plain statement join a transaction that is never committed.
            conn.autoCommit = true
        }
    }

    @Throws(SQLException::class)
    private fun bind(st: PreparedStatement, params: Array<out Any?>) {
        params.forEachIndexed { i, value ->
            st.setObject(i + 1, value)
        }
    }
}
