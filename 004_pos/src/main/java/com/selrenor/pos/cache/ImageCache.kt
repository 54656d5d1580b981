package com.selrenor.pos.cache

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.nio.file.Files
import java.nio.file.Path
import java.sql.ResultSet
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.LinkedHashMap
import javafx.scene.image.Image
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Image cache with two layers: an on-disk cache (SQLite index of etag + file, bytes in
 * [AppPaths.imagesDir]) and a bounded in-memory JavaFX [Image] cache.
 *
 * Cached images are reused; a fresh hit avoids any server contact; a stale hit is
 * revalidated with its etag; a changed image is downloaded again; a failure with no
 * usable cached image yields no image.
 */
object ImageCache {
    /** A cache entry counts as fresh (no server contact at all) for this long. */
    internal val FRESH_FOR: Duration = Duration.ofMinutes(5)

    /** Images are decoded scaled to fit this box. */
    private const val DECODE_WIDTH = 188.0
    private const val DECODE_HEIGHT = 96.0
    private const val MEMORY_CACHE_MAX = 256

    /** Bounded LRU memory cache of decoded images, keyed by on-disk file. */
    internal val memoryCache: MutableMap<Path, Image> = Collections.synchronizedMap(
        object : LinkedHashMap<Path, Image>(64, 0.75f, true) {
            // With access order enabled in the constructor, the eldest entry is the least recently
            // read one. It is evicted once a put grows the map past 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Path, Image>): Boolean =
                size > MEMORY_CACHE_MAX
        },
    )

    /** An on-disk cache entry for an image path. */
    internal data class Entry(val etag: String?, val fetchedAt: Instant, val file: Path)

    /** The path's cached entry, or null when nothing usable is on disk. */
    internal fun entry(path: String): Entry? {
        val entry = Db.queryOne(
            "SELECT etag, fetched_at, file FROM images WHERE path = ?",
            path,
        ) { rs -> entryFromRow(rs) }
        // An index row whose file is gone from disk counts as a miss, so the image is fetched
        // again with no etag.
        return if (entry != null && Files.exists(entry.file)) entry else null
    }

    /**
     * The image for `path`, revalidating only when the cache entry is missing or stale.
     * Returns null when nothing is available.
     */
    suspend fun load(api: ApiClient, path: String): Image? = withContext(Dispatchers.IO) {
        val cached = entry(path)
        // An entry is fresh for five minutes after fetched_at. For example, a row stamped at 10:00
        // is served without any server contact until 10:05, and from then on it is revalidated
        // with its etag.
        if (cached != null && cached.fetchedAt.plus(FRESH_FOR).isAfter(Instant.now())) {
            return@withContext image(cached.file)
        }
        val result = try {
            api.fetchFile(path, cached?.etag)
        } catch (e: Exception) {
            Log.error("images", "load failed", e)
            // When the request fails, the cached image is served no matter how old it is. With
            // nothing cached, the result is null.
            return@withContext cached?.let { image(it.file) }
        }
        val bytes = result.bytes
        when {
            bytes == null && cached == null -> null
            bytes == null -> {
                // A null body with a cached entry means the server reported no change. Re-storing
                // the same etag and file only moves fetched_at forward, which restarts the
                // five-minute fresh window.
                store(path, cached!!.etag, cached.file) // unchanged: refresh timestamp only
                image(cached.file)
            }
            else -> {
                val file = AppPaths.imagesDir.resolve(fileNameFor(path))
                Files.write(file, bytes)
                store(path, result.etag, file)
                // Several paths can map to the same file name, because every character outside
                // [A-Za-z0-9._-] becomes "_" (so "a/b" and "a_b" share one file); a stale decode
                // cached under that file must not survive the rewrite.
                memoryCache.remove(file) // drop any stale decode of the old bytes
                image(file)
            }
        }
    }

    /** Indexes `path` against an on-disk file + etag, stamping now as `fetched_at`. */
    internal fun store(path: String, etag: String?, file: Path): Unit =
        Db.exec(
            """INSERT INTO images (path, etag, fetched_at, file) VALUES (?,?,?,?)
               ON CONFLICT(path) DO UPDATE SET etag = excluded.etag, fetched_at = excluded.fetched_at, file = excluded.file""",
            path,
            etag,
            Instant.now().toString(),
            file.fileName.toString(),
        )

    /** A filesystem-safe file name for an image path. */
    internal fun fileNameFor(path: String): String = path.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Decodes `file` into an [Image] via the bounded memory cache, or null if undecodable. */
    internal fun image(file: Path): Image? {
        memoryCache[file]?.let { return it }
        // Any failure to open or decode the file yields null. A failed decode is never cached, so
        // the next call tries again.
        val decoded = runCatching {
            Files.newInputStream(file).use { stream ->
                // A stream that holds no image gives an Image flagged as an error, not an exception.
                Image(stream, DECODE_WIDTH, DECODE_HEIGHT, true, true).takeIf { !it.isError }
            }
        }.getOrNull() ?: return null
        memoryCache[file] = decoded
        return decoded
    }

    private fun entryFromRow(rs: ResultSet): Entry = Entry(
        etag = rs.getString(1),
        fetchedAt = Instant.parse(rs.getString(2)),
        file = AppPaths.imagesDir.resolve(rs.getString(3)),
    )
}
