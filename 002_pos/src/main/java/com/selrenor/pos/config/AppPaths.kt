package com.selrenor.pos.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Per-user folders on Windows, macOS and Linux. Resolves the platform data dir
 * by hand from System properties; an override (`SELRENOR_DATA_DIR`) keeps
 * tests and smoke runs off the user profile.
 */
object AppPaths {
    /** The data directory for this run, created on first access. */
    val dataDir: Path by lazy {
        // The override wins on every platform and is used as given, with no subfolder appended.
        val override = System.getenv("SELRENOR_DATA_DIR")
        val home = System.getProperty("user.home")
        // Matching on "mac" comes before "win" because "darwin" contains "win".
        val os = System.getProperty("os.name").lowercase()
        val root = when {
            override != null -> Paths.get(override)
            os.contains("mac") -> Paths.get(home, "Library", "Application Support", "SelreNor")
            // With APPDATA unset the path falls back to the standard Roaming location under the
            // home folder.
            os.contains("win") -> Paths.get(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "SelreNor")
            else -> Paths.get(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "SelreNor")
        }
        // Directory creation runs once, inside the lazy block; an error here surfaces on the first
        // access to dataDir.
        Files.createDirectories(root)
        root
    }

    /** SQLite database file inside [dataDir]. */
    val databaseFile: Path get() = dataDir.resolve("selrenor.db")

    /** On-disk cache of product images, created on access under [dataDir]. */
    val imagesDir: Path
        get() = dataDir.resolve("images").also { Files.createDirectories(it) }
}
