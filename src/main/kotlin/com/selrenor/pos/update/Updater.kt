package com.selrenor.pos.update

import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration

/**
 * Finds, downloads and starts a newer build of the program. The manifest of this platform's build
 * is read from the configured server (`GET /api/v1/updates/latest?os=&arch=`, 404 = nothing
 * published) and the installer from `/api/v1/updates/files/<artifact>`.
 */
object Updater {
    /**
     * One client serves every request. It caps only connecting at 5 s, and each request sets its
     * own overall timeout: 15 s for the check and 10 minutes for the download.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private val json = Json { ignoreUnknownKeys = true }

    /** The platform this build runs on, named as the published artifacts are. */
    val platform: TargetPlatform by lazy {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        // Only "aarch64" and "arm64" count as arm64. Every other architecture, a missing property
        // included, is reported as x64.
        val arch = if (System.getProperty("os.arch").orEmpty().let { it == "aarch64" || it == "arm64" }) "arm64" else "x64"
        when {
            os.startsWith("windows") -> TargetPlatform("windows", arch, "msi")
            os.startsWith("mac") -> TargetPlatform("macos", arch, "dmg")
            else -> TargetPlatform("linux", arch, "deb")
        }
    }

    /** The newer build offered for this platform, or null when there is none or the server can't be reached. */
    suspend fun checkForUpdate(): AvailableUpdate? = withContext(Dispatchers.IO) {
        val base = ConfigStore.serverUrl
        try {
            val request = HttpRequest.newBuilder(URI.create("$base/api/v1/updates/latest?os=${platform.os}&arch=${platform.arch}"))
                .timeout(Duration.ofSeconds(15)).GET().build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            // A 404 (nothing published) or any other non-200 status means no update, not a
            // failure, so nothing is logged.
            if (response.statusCode() != 200) return@withContext null
            val manifest = json.decodeFromString(UpdateManifest.serializer(), response.body())
            // Equal versions are not newer, so the running build is never offered again.
            if (!isNewer(manifest.version, BuildInfo.version)) return@withContext null
            // The artifact is named from the manifest's own os/arch/ext rather than this
            // machine's, so it matches the file the server published.
            val artifact = TargetPlatform(manifest.os, manifest.arch, manifest.ext).artifactName
            AvailableUpdate(manifest, "$base/api/v1/updates/files/$artifact")
        } catch (e: Exception) {
            Log.warn("update", "update check failed", e)
            null
        }
    }

    /** True when the dotted [candidate] version is above [current], e.g. 1.10.0 > 1.9.3. */
    fun isNewer(candidate: String, current: String): Boolean {
        // Any part that is not a number counts as 0. For example, "1.2.0-beta" compares as 1.2.0.
        val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" are equal and neither is
        // newer.
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    /**
     * Downloads the installer into the data folder, reporting [onProgress] from 0 to 1, and checks
     * its SHA-256 against the manifest; a mismatch deletes the file and throws
     * [ChecksumMismatchException].
     */
    suspend fun download(update: AvailableUpdate, onProgress: (Double) -> Unit): Path = withContext(Dispatchers.IO) {
        val dir = AppPaths.dataDir.resolve("updates").also { Files.createDirectories(it) }
        // The file takes the artifact's name from the URL. A file already there with that name is
        // truncated and overwritten.
        val file = dir.resolve(update.downloadUrl.substringAfterLast('/'))
        val request = HttpRequest.newBuilder(URI.create(update.downloadUrl)).timeout(Duration.ofMinutes(10)).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() != 200) throw IllegalStateException("HTTP ${response.statusCode()} for ${update.downloadUrl}")
        val digest = MessageDigest.getInstance("SHA-256")
        val total = update.manifest.sizeBytes
        response.body().use { input ->
            Files.newOutputStream(file).use { out ->
                val buffer = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    // The hash is fed the same bytes as the file, so the file never has to be read
                    // a second time.
                    digest.update(buffer, 0, n)
                    done += n
                    // Example: 32 MiB of a 64 MiB manifest size reports 0.5. With sizeBytes 0
                    // nothing is reported until the final 1.0. Extra bytes are clamped to 1.0.
                    if (total > 0) onProgress((done.toDouble() / total).coerceAtMost(1.0))
                }
            }
        }
        // Lowercase hex, two digits per byte. The compare ignores case, so an uppercase manifest
        // hash also matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(update.manifest.sha256, ignoreCase = true)) {
            Files.deleteIfExists(file)
            throw ChecksumMismatchException(update.manifest.sha256, actual)
        }
        // This is reached only after the hash matches, so 1.0 is reported only for a verified
        // file.
        onProgress(1.0)
        file
    }

    /** Hands the installer to the platform's installer (msiexec, the macOS opener or the desktop's default). */
    fun launchInstaller(file: Path) {
        val command = when (platform.os) {
            "windows" -> listOf("msiexec", "/i", file.toString())
            "macos" -> listOf("open", file.toString())
            else -> listOf("xdg-open", file.toString())
        }
        Log.info("update", "launching installer: ${command.joinToString(" ")}")
        // start() does not wait. The installer runs alongside the program and writes to this
        // process's console.
        ProcessBuilder(command).inheritIO().start()
    }
}
