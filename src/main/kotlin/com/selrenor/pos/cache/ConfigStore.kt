package com.selrenor.pos.cache

/**
 * Key/value app settings persisted in the config table.
 */
object ConfigStore {
    const val SERVER_URL = "serverUrl"
    const val THEME = "theme"
    const val AUTH_TOKEN = "authToken"
    const val AUTH_EXPIRES = "authExpiresAt"
    const val AUTH_SESSION = "authSession"
    const val POS_VIEW = "posProductView"

    /** Key of the release version the user chose to skip. */
    const val UPDATE_SKIPPED = "updateSkippedVersion"
    const val PIN_HASH = "pinHash"
    const val PIN_HASH_USER = "pinHashUserId"

    /**
     * Returns null when the key has no row.
     */
    fun get(key: String): String? = Db.queryOne<String>(
        "SELECT value FROM config WHERE key = ?",
        key,
    ) { it.getString(1) }

    fun remove(key: String) {
        Db.exec("DELETE FROM config WHERE key = ?", key)
    }

    fun set(key: String, value: String) {
        // This is an upsert, so each key holds at most one row and setting it again overwrites the
        // old value.
        Db.exec(
            "INSERT INTO config (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            key,
            value,
        )
    }

    // ── Server URL ────────────────────────────────────────────────────────

    var serverUrl: String
        /**
         * Stored URL (default http://localhost:3000) with the scheme upgraded
         * before returning. The persisted value is unchanged until it's re-saved.
         */
        get() = upgradeScheme(get(SERVER_URL) ?: "http://localhost:3000")
        set(value) {
            // Normalise on save: trim surrounding whitespace and drop any
            // trailing slashes, so the base URL joins cleanly with the
            // paths appended to it.
            set(SERVER_URL, upgradeScheme(value.trim().trimEnd('/')))
        }

    /**
     * Upgrade a plain http:// server URL to https:// unless the host is local
     * (localhost, 127.0.0.1, [::1] or a *.localhost name), which stays plain http.
     */
    internal fun upgradeScheme(url: String): String {
        // URLs already on https, or on any other scheme, are returned unchanged.
        if (!url.startsWith("http://")) return url
        val authority = url.removePrefix("http://").substringBefore('/')
        // Taking everything up to the closing bracket keeps the colons inside an IPv6 address from
        // being read as a port separator, so "[::1]:3000" yields "[::1]".
        val host = if (authority.startsWith("[")) {
            authority.substringBefore(']') + "]"   // bracketed IPv6 → "[::1]"
        } else {
            authority.substringBefore(':')          // host or bare IPv4
        }
        val isLocal = host == "localhost" || host == "127.0.0.1" ||
            host == "[::1]" || host.endsWith(".localhost")
        return if (isLocal) url else "https://" + url.removePrefix("http://")
    }

    // ── Theme ─────────────────────────────────────────────────────────────

    /** Default true (dark). */
    var darkTheme: Boolean
        get() = get(THEME) != "light"
        set(value) = set(THEME, if (value) "dark" else "light")

    /**
     * POS product presentation: false = tile grid (default), true = list.
     */
    var posListView: Boolean
        get() = get(POS_VIEW) == "list"
        set(value) = set(POS_VIEW, if (value) "list" else "grid")

    /**
     * The release version the user chose to skip, or null when nothing is
     * skipped (the default). Setting null removes the stored value.
     */
    var updateSkippedVersion: String?
        get() = get(UPDATE_SKIPPED)
        set(value) = if (value == null) {
            // Removing the row, rather than storing an empty string, lets the getter return null.
            remove(UPDATE_SKIPPED)
        } else {
            set(UPDATE_SKIPPED, value)
        }

}
