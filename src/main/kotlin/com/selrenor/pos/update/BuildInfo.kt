package com.selrenor.pos.update

import java.util.Properties

/** Build identity read from the bundled build-info.properties resource. */
object BuildInfo {
    /**
     * If the resource is absent the properties stay empty and every value below falls back.
     */
    private val props = Properties().apply {
        BuildInfo::class.java.getResourceAsStream("/build-info.properties")
            ?.use { load(it) }
    }

    /**
     * A blank value counts as missing, so the version is never empty.
     */
    val version: String = props.getProperty("version")?.takeIf { it.isNotBlank() } ?: "0.0.0"
    val commit: String = props.getProperty("commit")?.takeIf { it.isNotBlank() } ?: "unknown"
    val builtAt: String = props.getProperty("builtAt").orEmpty()

    /** First 12 characters of [commit], or "unknown". */
    val shortCommit: String get() = if (commit == "unknown") commit else commit.take(12)
}
