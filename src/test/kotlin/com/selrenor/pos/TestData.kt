package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.cache.Db
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.stub.StubServer
import com.selrenor.pos.sync.SyncService
import com.sun.net.httpserver.HttpServer
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Labeled
import javafx.stage.Stage
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Test helpers: an emptied test cache (SELRENOR_DATA_DIR), a signed-in client on a fresh stand-in
 * server, and the program's window (needs a display: CI runs Xvfb).
 */
object TestData {
    /**
     * Empties every cached table so each test starts with no config, outbox, shift, catalog,
     * customers or company data.
     */
    fun reset() {
        Db.init()
        Db.transaction { c ->
            c.createStatement().use { st ->
                for (t in listOf("config", "outbox", "shift", "products", "variants", "stock", "customers", "company")) {
                    st.executeUpdate("DELETE FROM $t")
                }
            }
        }
    }

    /** A client signed in as [username] and synced, as the login screen leaves it; close the server after. */
    class Signed(val server: StubServer, val api: ApiClient)

    /**
     * The default password follows the seeded pattern: "cajero" gives "cajero123".
     */
    fun signIn(username: String = "cajero", password: String = "${username}123", server: StubServer = StubServer.startInProcess()): Signed {
        reset()
        ConfigStore.serverUrl = server.baseUrl
        /**
         * The lambda reads ConfigStore.serverUrl on every call, so a later change of the setting
         * takes effect without a new client.
         */
        val api = ApiClient { ConfigStore.serverUrl }
        runBlocking {
            val login = api.login(username, password, 1)
            SessionStore.persist(login.token, login.expiresAt, login.session)
            SessionStore.session = login.session
            // check throws when the first sync reports offline, so the failure shows here rather
            // than in a later assertion.
            check(SyncService.fullSync(api).online)
        }
        return Signed(server, api)
    }

    /** Runs [block] on the FX thread and returns its result. */
    fun <T> fx(block: () -> T): T {
        val f = CompletableFuture<T>()
        // A throwing block completes the future exceptionally, so get rethrows it (wrapped in
        // ExecutionException) instead of waiting out the timeout.
        Platform.runLater { f.complete(runCatching(block).getOrElse { f.completeExceptionally(it); return@runLater }) }
        // A hung FX thread fails the test with a TimeoutException after 20 s.
        return f.get(20, TimeUnit.SECONDS)
    }

    /** [node] and every node under it. */
    fun nodes(node: Node): List<Node> = listOf(node) + ((node as? Parent)?.childrenUnmodifiable?.flatMap { nodes(it) } ?: emptyList())

    /**
     * Only Labeled nodes carry text; nodes whose text is null are dropped.
     */
    fun texts(node: Node): List<String> = nodes(node).mapNotNull { (it as? Labeled)?.text }

    /**
     * Polls every 100 ms for up to 15 s; check runs on the calling thread, not the FX thread.
     */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    /** The program's window on the current cache and session, as Main opens it; `fx { app.stop() }` after. */
    fun startApp(): App {
        // Started once per test JVM; without a display this throws at once instead of hanging.
        try { Platform.startup {} } catch (_: IllegalStateException) { }
        // The Stage is built inside fx because it must be created on the FX thread.
        return fx { App().also { it.start(Stage()) } }
    }

    /** A server that holds every request until [release], then answers `null` to [path] and 503 to the rest. */
    class HoldingServer(private val path: String) : AutoCloseable {
        /**
         * The test counts this down to let every held request answer.
         */
        val release = CountDownLatch(1)
        /**
         * Counted down when the first request arrives.
         */
        val received = CountDownLatch(1)
        /**
         * Counted down once the reply to path has been written.
         */
        val answered = CountDownLatch(1)
        /**
         * Port 0 binds a free loopback port; baseUrl reads back the one actually bound.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Each held request keeps a thread blocked on release, so a bounded pool could stall
            // later requests.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                received.countDown()
                release.await()
                // The length 4 is the byte count of "null", the body written below.
                ex.sendResponseHeaders(if (ex.requestURI.path == path) 200 else 503, 4)
                ex.responseBody.use { it.write("null".toByteArray()) }
                if (ex.requestURI.path == path) answered.countDown()
            }
            start()
        }
        val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

        override fun close() = server.stop(0)
    }
}
