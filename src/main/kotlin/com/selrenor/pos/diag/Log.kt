package com.selrenor.pos.diag

import com.selrenor.pos.config.AppPaths
import java.nio.file.Path
import java.security.Security
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Application logging: console output, an in-memory ring buffer for live viewers, and rotating
 * log files under the logs directory.
 */
object Log {

    private const val MAX_BYTES = 2 * 1024 * 1024
    private const val FILE_COUNT = 5
    private const val BUFFER_LINES = 2000

    /** Ring buffer of the most recent formatted lines, for in-app viewers. */
    private val buffer = ArrayDeque<String>(BUFFER_LINES)
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
    private val root = Logger.getLogger("selrenor")
    @Volatile private var started = false

    fun recent(): List<String> = synchronized(buffer) { buffer.toList() }

    fun addListener(listener: (String) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (String) -> Unit) {
        listeners -= listener
    }

    private class BufferHandler(private val format: Formatter) : Handler() {
        override fun publish(record: LogRecord) {
            if (!isLoggable(record)) return

            // The trailing newline is removed because viewers get one entry per record, though a
            // stack trace still spans several lines.
            val line = format.format(record).trimEnd('\n')
            synchronized(buffer) {
                buffer.addLast(line)
                // Drops the oldest lines once the cap is passed, so the buffer holds at most 2000
                // entries.
                while (buffer.size > BUFFER_LINES) buffer.removeFirst()
            }
            // A listener that throws is swallowed so it cannot break logging or starve the
            // listeners after it.
            listeners.forEach { runCatching { it(line) } }
        }
        override fun flush() = Unit
        override fun close() = Unit
    }

    /**
     * Generation 0 is the file the FileHandler writes to currently, so this always names the live
     * log.
     */
    val logFile: Path get() = AppPaths.logsDir.resolve("selrenor.0.log")

    private class OneLine : Formatter() {
        override fun format(record: LogRecord): String {
            val sb = StringBuilder()
            sb.append(timestamp.format(Instant.ofEpochMilli(record.millis)))
                .append(' ').append(record.level.name.padEnd(7)).append(' ')
                .append('[').append(record.loggerName?.removePrefix("selrenor.") ?: "-").append("] ")
                .append(formatMessage(record)).append('\n')
            // The stack trace follows the message line and always ends in a newline, so the next
            // record starts on its own line.
            record.thrown?.let {
                sb.append(it.stackTraceToString())
                if (!sb.endsWith('\n')) sb.append('\n')
            }
            return sb.toString()
        }
    }

    @Synchronized
    fun init() {
        // Repeated calls return early, so handlers are never added twice and lines are never
        // duplicated.
        if (started) return
        started = true

        // Stops records reaching the JVM root logger's own console handler, which would print
        // every line a second time.
        root.useParentHandlers = false
        root.level = Level.ALL
        val fmt = OneLine()

        ConsoleHandler().apply { formatter = fmt; level = Level.ALL }.also { root.addHandler(it) }

        BufferHandler(fmt).apply { level = Level.ALL }.also { root.addHandler(it) }

        try {
            // The %g is replaced by the generation number, so files rotate as selrenor.0.log up to
            // selrenor.4.log, each capped at 2 MiB, and the append flag keeps earlier output
            // across restarts.
            val file = AppPaths.logsDir.resolve("selrenor.%g.log").toString()
            FileHandler(file, MAX_BYTES, FILE_COUNT, true).apply {
                formatter = fmt
                level = Level.ALL
            }.also { root.addHandler(it) }
        } catch (e: Exception) {
            root.log(Level.WARNING, "Could not open the log file", e)
        }

        // Sends crashes on any thread into the same handlers, including the file.
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            error("uncaught", "Uncaught exception on ${thread.name}", t)
        }

        checkCryptoProviders()
    }

    // Without SunEC the JVM has no elliptic-curve cipher suites at all. That surfaces only as
    // "Received fatal alert: handshake_failure" from SunJSSE, with nothing pointing at the cause.
    // Say so out loud instead.
    private fun checkCryptoProviders() {
        if (Security.getProvider("SunEC") == null) {
            error(
                "tls",
                "SunEC is missing from this runtime: no elliptic-curve cipher suites, so https to " +
                    "servers with an ECDSA certificate will fail with handshake_failure. The jlink " +
                    "image needs the jdk.crypto.ec module.",
            )
        }
    }

    private fun logger(tag: String) = Logger.getLogger("selrenor.$tag")

    /**
     * Logged at FINE, which is shown because the root logger and every handler accept Level.ALL.
     */
    fun debug(tag: String, message: String) = logger(tag).fine(message)
    fun info(tag: String, message: String) = logger(tag).info(message)

    fun warn(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.WARNING, message, error)

    fun error(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.SEVERE, message, error)
}
