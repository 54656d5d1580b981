package com.selrenor.pos.cache

import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException

/** Owner of the SQLite connection. */
object Db {
    @Volatile private var connection: Connection? = null

    /**
     * WAL mode is set before migration so schema changes run under the journal mode used
     * afterwards. A handle that fails either step is closed, so a retry opens a fresh one.
     */
    private fun open(): Connection {
        val conn = DriverManager.getConnection("jdbc:sqlite:${AppPaths.databaseFile}")
        try {
            conn.createStatement().use { it.execute("PRAGMA journal_mode = WAL") }
            Schema.migrate(conn)
        } catch (e: Exception) {
            runCatching { conn.close() }
            throw e
        }
        return conn
    }

    /**
     * Runs [block] with the shared connection, opening and migrating the database on first use.
     * Calls are serialized on this object.
     */
    @Synchronized
    fun <T> withConnection(block: (Connection) -> T): T {
        // Opened lazily under the lock, so concurrent first calls still create a single
        // connection.
        val conn = connection ?: open().also { connection = it }
        return block(conn)
    }

    /** Closes the connection; the next [withConnection] call reopens the database. No-op if nothing is open. */
    @Synchronized
    @Throws(SQLException::class)
    fun reset() {
        // If close() throws, connection keeps its old value and the next call reuses it.
        connection?.close()
        connection = null
    }

    /** Runs a statement whose results are not needed (INSERT/UPDATE), binding positional [params]. */
    fun exec(sql: String, vararg params: Any?) {
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeUpdate()
            }
        }
    }

    /** Runs a SELECT, mapping each row through [map]. */
    fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> =
        withConnection { conn ->
            conn.prepareStatement(sql).use { st ->
                bind(st, params)
                st.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(map(rs)) }
                }
            }
        }

    /** Runs a SELECT expecting at most one row. */
    fun <T> queryOne(sql: String, vararg params: Any?, map: (ResultSet) -> T): T? =
        query(sql, *params, map = map).firstOrNull()

    /** Runs [block] inside a transaction, committing on success and rolling back on exception. */
    fun <T> transaction(block: (Connection) -> T): T = withConnection { conn ->
        conn.autoCommit = false
        // autoCommit stays off until finally restores it; nested transaction calls on this
        // connection would share one commit.
        try {
            block(conn).also { conn.commit() }
        } catch (e: Exception) {
            Log.error("db","exec failed",e)
            // Rollback runs before the rethrow; a failure in rollback replaces the original
            // exception.
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = true
        }
    }

    private fun bind(st: PreparedStatement, params: Array<out Any?>) {
        // JDBC parameters are 1-based, so index 0 binds to placeholder 1.
        params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
    }
}
