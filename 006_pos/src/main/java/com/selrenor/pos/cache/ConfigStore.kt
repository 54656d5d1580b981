package com.selrenor.pos.cache

/** Small key-value preferences persisted in the local cache's config table. */
object ConfigStore {
    const val SERVER_URL = "serverUrl"
    const val THEME = "theme"
    const val AUTH_TOKEN = "authToken"
    const val AUTH_EXPIRES = "authExpiresAt"
    const val AUTH_SESSION = "authSession"
    const val POS_VIEW = "posProductView"
    const val UPDATE_SKIPPED = "updateSkippedVersion"

    /**
     * Returns null when the key has no row, so every property getter below supplies its own
     * default.
     */
    fun get(key: String): String? =
        Db.queryOne("SELECT value FROM config WHERE key = ?", key) { it.getString(1) }

    /**
     * Upserts on the key column, so calling it twice with the same key replaces the value instead
     * of failing on a duplicate.
     */
    fun set(key: String, value: String) {
        Db.exec(
            "INSERT INTO config (key, value) VALUES (?, ?) " +
                "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
            key, value,
        )
    }

    fun remove(key: String) {
        Db.exec("DELETE FROM config WHERE key = ?", key)
    }

    /** The backend address the desktop connects to. */
    var serverUrl: String
        get() = get(SERVER_URL) ?: "http://localhost:3000"
        set(value) = set(SERVER_URL, value.trimEnd('/'))

    /**
     * Any stored value other than "light", including no value at all, reads as dark.
     */
    var darkTheme: Boolean
        get() = get(THEME) != "light"
        set(v) = set(THEME, if (v) "dark" else "light")

    /** POS product panel: true = list view, false (default) = grid view. */
    var posListView: Boolean
        get() = get(POS_VIEW) == "list"
        set(v) = set(POS_VIEW, if (v) "list" else "grid")

    /** Version string the user chose to skip, or null. */
    var updateSkippedVersion: String?
        get() = get(UPDATE_SKIPPED)
        set(value) = if (value == null) remove(UPDATE_SKIPPED) else set(UPDATE_SKIPPED, value)
}
