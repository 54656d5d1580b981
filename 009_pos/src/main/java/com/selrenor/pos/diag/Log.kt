package com.selrenor.pos.diag

import com.selrenor.pos.config.AppPaths
import java.nio.file.Path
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

/** The app's central log: console, rotating file and an in-memory buffer with live listeners. */
object Log {

    /**
     * Each rotated file is capped at 2 * 1024 * 1024 = 2,097,152 bytes, so five files keep at most
     * about 10 MB of history.
     */
    private const val MAX_BYTES = 2 * 1024 * 1024
    private const val FILE_COUNT = 5
    private const val BUFFER_LINES = 2_000

    /** Latest formatted lines, to show them live. */
    private val buffer = ArrayDeque<String>(BUFFER_LINES)

    /** Listeners that receive each new line, already formatted. */
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    private val timestamp: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        .withZone(ZoneId.systemDefault())

    /**
     * Every logger built by logger(tag) is named "selrenor.<tag>", so its records climb to this
     * logger and reach the three handlers added in init().
     */
    private val root = Logger.getLogger("selrenor")

    @Volatile
    private var started = false

    /** The contents of the in-memory buffer, already formatted, in chronological order. */
    fun recent(): List<String> = synchronized(buffer) { buffer.toList() }

    /** Subscribes to every new line; the listener receives the text already formatted. */
    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String) -> Unit) {
        listeners.remove(listener)
    }

    /** Keeps the latest formatted lines and pushes them live to the listeners. */
    private class BufferHandler(private val lineFormatter: Formatter) : Handler() {
        override fun publish(record: LogRecord) {
            if (!isLoggable(record)) return
            // The trailing newline is stripped because the panel joins lines with "\n" itself; any
            // stack trace stays inside the same entry.
            val line = lineFormatter.format(record).trimEnd('\n')
            synchronized(buffer) {
                buffer.addLast(line)
                // Trims from the front, so the buffer never holds more than BUFFER_LINES lines and
                // the newest ones survive.
                while (buffer.size > BUFFER_LINES) buffer.removeFirst()
            }
            // Listeners run outside the buffer lock, and each call is wrapped so a failing
            // listener cannot stop delivery to the others or break logging.
            listeners.forEach { listener -> runCatching { listener(line) } }
        }

        override fun flush() = Unit
        override fun close() = Unit
    }

    /** The active file [FileHandler] writes to (index 0 is the most recent). */
    val logFile: Path
        get() = AppPaths.logsDir.resolve("selrenor.0.log")

    private class OneLineFormatter : Formatter() {
        override fun format(record: LogRecord): String {
            val ts = timestamp.format(Instant.ofEpochMilli(record.millis))
            val level = record.level.name.padEnd(7)
            // selrenor.pos.Main → pos.Main, so that "selrenor" is not repeated on every line.
            val logger = record.loggerName?.removePrefix("selrenor.") ?: "-"
            val message = formatMessage(record)
            val sb = StringBuilder("$ts $level [$logger] $message\n")
            record.thrown?.let {
                sb.append(it.stackTraceToString())
                // The stack trace is followed by a newline so the next record starts on its own
                // line.
                if (!sb.endsWith("\n")) sb.append('\n')
            }
            return sb.toString()
        }
    }

    @Synchronized
    fun init() {
        // Without this guard, a second call would add a second set of handlers and every line
        // would be written twice.
        if (started) return
        started = true

        // This stops records from also reaching the JVM's default console handler, which would
        // print every line a second time in another format.
        root.useParentHandlers = false
        root.level = Level.ALL
        val lineFormatter = OneLineFormatter()

        root.addHandler(ConsoleHandler().apply {
            formatter = lineFormatter
            level = Level.ALL
        })

        root.addHandler(BufferHandler(lineFormatter).apply { level = Level.ALL })

        try {
            root.addHandler(
                FileHandler(
                    AppPaths.logsDir.resolve("selrenor.%g.log").toString(),
                    MAX_BYTES,
                    FILE_COUNT,
                    true
                ).apply {
                    formatter = lineFormatter
                    level = Level.ALL
                }
            )
        } catch (e: Exception) {
            // If the file cannot be opened, logging goes on through the console and the buffer,
            // and the failure is logged through those two handlers.
            root.log(Level.WARNING, "Could not open the log file", e)
        }

        // This replaces any uncaught-exception handler already set, so uncaught errors from any
        // thread end up in the log.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.error("uncaught", "Uncaught exception on ${thread.name}", error)
        }
    }

    private fun logger(tag: String): Logger = Logger.getLogger("selrenor.$tag")

    fun debug(tag: String, message: String) = logger(tag).log(Level.FINE, message)

    fun info(tag: String, message: String) = logger(tag).log(Level.INFO, message)

    fun warn(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.WARNING, message, error)

    fun error(tag: String, message: String, error: Throwable? = null) =
        logger(tag).log(Level.SEVERE, message, error)
}
