package com.selrenor.pos.cache

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import javafx.scene.image.Image

/** Fetches images by path with ETag caching, caching originals on disk and decoding them at display size. */
object ImageCache {
    private data class Entry(val etag: String?, val fetchedAt: Instant, val file: Path)

    /** Freshness window for disk-cached entries; within it the file is used without hitting the network. */
    private val FRESH_FOR: Duration = Duration.ofMinutes(5)

    /** Target decode size. */
    private const val DECODE_WIDTH = 188.0
    private const val DECODE_HEIGHT = 96.0

    /** Decoded images, keyed by their cache file, so repeated loads reuse the same instance. */
    private val memoryCache = ConcurrentHashMap<Path, Image>()

    /**
     * Rows whose file is missing on disk count as absent, so a deleted file forces a full fetch
     * without an ETag.
     */
    private fun entry(path: String): Entry? =
        Db.queryOne("SELECT etag, fetched_at, file FROM images WHERE path = ?", path) { rs ->
            Entry(
                etag = rs.getString(1),
                fetchedAt = Instant.parse(rs.getString(2)),
                file = AppPaths.imagesDir.resolve(rs.getString(3))
            )
        }?.takeIf { Files.exists(it.file) }

    /**
     * Loads the image at [path]. Returns a fresh cached copy within [FRESH_FOR] without a request; otherwise
     * revalidates with the ETag, reusing the cached file when the response carries no body. Returns null when
     * there is no image and no cached one to fall back on (including a failed fetch on a cold cache).
     */
    suspend fun load(api: ApiClient, path: String): Image? {
        val cached = entry(path)
        // warm: cached and fresh → display without any request
        if (cached != null && cached.fetchedAt.plus(FRESH_FOR).isAfter(Instant.now()))
            return image(cached.file)

        // Any fetch error becomes null, so the cached copy, if one exists, is still shown.
        val fetched = try {
            api.fetchFile(path, etag = cached?.etag)
        } catch (e: Exception) {
            Log.error("images", "load failed", e)
            null
        }

        return when {
            fetched == null -> cached?.let { image(it.file) } // fetch failed → keep showing what we have
            fetched.bytes == null -> { // no body → reuse the cached file; refresh fetchedAt for freshness
                // Rewriting the row updates fetched_at, so the next loads within FRESH_FOR skip
                // the network.
                if (cached != null) store(path, cached.etag, cached.file)
                cached?.let { image(it.file) }
            }
            else -> {
                // Different paths can sanitize to the same name, e.g. "a/b.png" and "a_b.png"; the
                // hash of the path in the file name keeps them apart.
                val file = AppPaths.imagesDir.resolve(fileNameFor(path))
                Files.write(file, fetched.bytes)
                store(path, fetched.etag, file)
                // The memory cache is keyed by file, and the rewritten file keeps the same path,
                // so the old decode must go.
                memoryCache.remove(file) // drop stale decode, image() re-decodes the freshly written bytes
                image(file)
            }
        }
    }

    /** Records the image metadata; the filename is stored relative to the images directory. */
    private fun store(path: String, etag: String?, file: Path) {
        Db.exec(
            """INSERT INTO images (path, etag, fetched_at, file) VALUES (?,?,?,?)
               ON CONFLICT(path) DO UPDATE SET etag = excluded.etag, fetched_at = excluded.fetched_at, file = excluded.file""",
            path, etag, Instant.now().toString(), file.fileName.toString()
        )
    }

    /** Sanitized cache filename for the (possibly nested) [path], `/` folded to `_`, after a hash of [path]. */
    private fun fileNameFor(path: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(path.toByteArray())).take(16) +
            "-" + path.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Decodes (or returns cached) the image for [file], decoded at target size, or null if undecodable. */
    private fun image(file: Path): Image? {
        memoryCache[file]?.let { return it }
        // any failure while reading or decoding yields null
        val decoded = try {
            // Decoding at display size with preserved ratio and smoothing keeps memory small; the
            // aspect ratio may leave one side under target.
            Files.newInputStream(file).use { stream ->
                // A stream that holds no image gives an Image flagged as an error, not an exception.
                Image(stream, DECODE_WIDTH, DECODE_HEIGHT, true, true).takeIf { !it.isError }
            }
        } catch (e: Throwable) {
            // Throwable is caught so decoder errors also yield null; undecodable files are not
            // cached and get re-read next call.
            null
        } ?: return null
        memoryCache[file] = decoded
        return decoded
    }
}
