/*
 * Sets up java.util.logging once: init gives the "selrenor" logger a console handler and a
 * rotating file handler that share one single-line formatter. The per-tag helpers log through
 * child loggers, whose records climb to those handlers. Until init runs, records follow the JVM's
 * default parent handlers.
 */
package com.selrenor.pos.diag

import com.selrenor.pos.config.AppPaths
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Tiny local logger. Writes one-line records to the console and to a bounded set of
 * rotating files in the logs directory.
 *
 * Output: <data dir>/logs/selrenor.0.log
 */
object Log {
    private const val MAX_BYTES = 2 * 1024 * 1024   // 2 MiB before rotating
    private const val KEPT_FILES = 5                // selrenor.0.log .. selrenor.4.log
    private val tsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        .withZone(ZoneId.systemDefault())
    private val root: Logger = Logger.getLogger("selrenor")
    /**
     * Checked and set inside the lock, so only the first init call installs handlers and later
     * calls return at once.
     */
    @Volatile private var started = false

    val logFile: Path get() = AppPaths.logsDir.resolve("selrenor.0.log")

    fun init() {
        synchronized(this) {
            if (started) return
            started = true

            // Stops each record from also printing through the JVM root logger's default console
            // handler.
            root.useParentHandlers = false
            // Level.ALL here and on both handlers lets FINE records from debug through; children
            // with no level of their own inherit it.
            root.level = Level.ALL

            val formatter = OneLineFormatter()
            root.addHandler(ConsoleHandler().apply { this.formatter = formatter; level = Level.ALL })
            try {
                // The %g generation number is 0 for the file being written, the one logFile points
                // to.
                val pattern = AppPaths.logsDir.resolve("selrenor.%g.log").toString()
                root.addHandler(
                    FileHandler(pattern, MAX_BYTES, KEPT_FILES, true)
                        .apply { this.formatter = formatter; level = Level.ALL },
                )
            } catch (e: Exception) {
                // Logging then goes on to the console only; this warning reaches the console
                // handler added just above.
                root.log(Level.WARNING, "Could not open the log file", e)
            }

            // Installed only by init, so uncaught exceptions are logged, under the tag "uncaught",
            // only after init.
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                error("uncaught", "Uncaught exception on ${thread.name}", ex)
            }
        }
    }

    fun debug(tag: String, message: String) = logger(tag).log(Level.FINE, message)
    fun info(tag: String, message: String) = logger(tag).log(Level.INFO, message)
    fun warn(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.WARNING, message, error)
    fun error(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.SEVERE, message, error)

    /**
     * Child of "selrenor", so records go to the root's handlers and show the tag as the category.
     */
    private fun logger(tag: String): Logger = Logger.getLogger("selrenor.$tag")

    private class OneLineFormatter : Formatter() {
        override fun format(record: LogRecord): String {
            // Record time in epoch milliseconds, shown in the system time zone.
            val ts = tsFormat.format(Instant.ofEpochMilli(record.millis))
            // Pads to seven characters, the length of WARNING, so "INFO" becomes "INFO   " and
            // messages line up.
            val level = record.level.name.padEnd(7)
            // "selrenor.printing" shows as [printing]; a record without a logger name shows as
            // [-].
            val cat = record.loggerName?.removePrefix("selrenor.") ?: "-"
            val sb = StringBuilder("$ts $level [$cat] ${formatMessage(record)}\n")
            record.thrown?.let {
                sb.append(it.stackTraceToString())
                // Keeps the next record starting on its own line.
                if (!sb.endsWith("\n")) sb.append('\n')
            }
            return sb.toString()
        }
    }
}
