/*
 * Exercises Updater against a StubServer started in process. Each test resets the test cache,
 * points ConfigStore.serverUrl at that server and sets the version the server's store advertises,
 * then calls checkForUpdate and download. The first test advertises one patch above
 * BuildInfo.version and checks the downloaded file's hash, size and progress reports. The second
 * forges the checksum and expects the file refused and deleted, then advertises the running
 * version and expects no offer.
 */
package com.selrenor.pos

import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.update.BuildInfo
import com.selrenor.pos.update.ChecksumMismatchException
import com.selrenor.pos.update.Updater
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.security.MessageDigest

/** The update check and download against the configured server, as the start-up check and the update dialog run them. */
class UpdaterTest {
    /**
     * Lower-case hex with two digits per byte, so 64 characters, the same form as manifest.sha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Runs [block] with the configured server URL on a fresh stand-in server. */
    private fun withServer(block: (StubServer) -> Unit) = StubServer.startInProcess().use { server ->
        TestData.reset()
        // Set after TestData.reset, which empties the config table; Updater is given no URL in
        // these tests.
        ConfigStore.serverUrl = server.baseUrl
        block(server)
    }

    @Test
    fun `a newer version is offered and downloaded with its checksum verified`() = withServer { server ->
        assertTrue(BuildInfo.version.matches(Regex("\\d+(\\.\\d+)+")), "build-info.properties not filtered: ${BuildInfo.version}")
        // Adds one to the last component as a number, e.g. "1.4.9" becomes "1.4.10", so the
        // version compares as newer.
        val newer = BuildInfo.version.split('.').let { v -> (v.dropLast(1) + (v.last().toInt() + 1).toString()).joinToString(".") }
        server.store.updateVersion = newer
        val update = runBlocking { Updater.checkForUpdate() } ?: fail("no update offered")
        assertEquals(newer, update.manifest.version)

        val progress = mutableListOf<Double>()
        val file = runBlocking { Updater.download(update) { progress += it } }
        assertEquals(update.manifest.sha256, sha256(Files.readAllBytes(file)))
        assertEquals(update.manifest.sizeBytes, Files.size(file))
        // Equality with a sorted copy means the values never go down; [0.5, 0.2] would fail.
        assertEquals(1.0, progress.last())
        assertEquals(progress.sorted(), progress, "progress only moves forward")
    }

    @Test
    fun `a download with another checksum is refused and removed, and the running version offers nothing`() = withServer { server ->
        server.store.updateVersion = "999.0.0"
        val update = runBlocking { Updater.checkForUpdate() } ?: fail("no update offered")
        // Sixty-four zeros have the length of a real digest; copy keeps every other field of the
        // offer.
        val forged = update.copy(manifest = update.manifest.copy(sha256 = "0".repeat(64)))
        val e = assertThrows(ChecksumMismatchException::class.java) { runBlocking { Updater.download(forged) {} } }
        // The exception's actual hash equals the real one, so the downloaded bytes were hashed
        // before the refusal.
        assertEquals(update.manifest.sha256, e.actual)
        // The path is built from the last segment of the download URL under dataDir/updates.
        val target = AppPaths.dataDir.resolve("updates").resolve(update.downloadUrl.substringAfterLast('/'))
        assertFalse(Files.exists(target), "a mismatching installer must not stay on disk")

        // The same version as the running build yields null: only a newer version is offered.
        server.store.updateVersion = BuildInfo.version
        assertNull(runBlocking { Updater.checkForUpdate() })
    }
}
