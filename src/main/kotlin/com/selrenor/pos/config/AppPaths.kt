/*
 * Resolves the data directory once, creating it on first use, and derives the database, images and
 * logs paths from it. The images and logs directories are created on every read; createDirectories
 * does nothing when they already exist.
 */
package com.selrenor.pos.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object AppPaths {
    // SELRENOR_DATA_DIR, when set, replaces the platform-specific default location.
    val dataDir: Path by lazy {
        val override = System.getenv("SELRENOR_DATA_DIR")
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        val dir: Path = when {
            override != null -> Paths.get(override)
            os.contains("mac") -> Paths.get(home, "Library", "Application Support", "SelreNor")
            // On Windows, APPDATA is used if set, else home\AppData\Roaming; other systems use
            // XDG_DATA_HOME or ~/.local/share.
            os.contains("win") -> Paths.get(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "SelreNor")
            else -> Paths.get(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "SelreNor")
        }
        Files.createDirectories(dir)
        dir
    }

    /**
     * Unlike the directories below, the database file itself is not created here.
     */
    val databaseFile: Path get() = dataDir.resolve("selrenor.db")
    val imagesDir: Path get() = dataDir.resolve("images").also { Files.createDirectories(it) }
    val logsDir: Path get() = dataDir.resolve("logs").also { Files.createDirectories(it) }
}
