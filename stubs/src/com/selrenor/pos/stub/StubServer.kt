/*
 * STAND-IN BACKEND — NOT THE REAL ONE. The real SelreNor backend is not part of this project; this
 * in-memory replacement serves only what the POS client calls, for development and tests. It is a
 * test source and never ships in the application jar.
 */
package com.selrenor.pos.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The stand-in backend over the JDK's HTTP server, on 127.0.0.1 only, serving `/api/v1/...` from
 * an in-memory [store].
 *
 * In a test: `StubServer.startInProcess().use { server -> ApiClient { server.baseUrl } ... }`, with
 * [store] at hand to approve a credit request or set the offered update version.
 */
class StubServer(
    val store: StubStore = StubStore(),
    port: Int = configuredPort(),
    log: Boolean = false,
) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-http").apply { isDaemon = true } }

    init {
        server.executor = pool
        server.createContext("/", StubRoutes(store, log)::handle)
    }

    /** The port actually bound (a free one when constructed with port 0). */
    val port: Int get() = server.address.port

    /** `http://127.0.0.1:<port>`, the client's server URL. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()

    companion object {
        /** System property `selrenor.stub.port`, else env `SELRENOR_STUB_PORT`, else 3000 (the client's default URL). */
        fun configuredPort(): Int =
            System.getProperty("selrenor.stub.port")?.toIntOrNull()
                ?: System.getenv("SELRENOR_STUB_PORT")?.toIntOrNull()
                ?: 3000

        /** Starts a fresh server with its own seeded store on a free port, for tests. */
        fun startInProcess(store: StubStore = StubStore()): StubServer = StubServer(store, 0).start()
    }
}

/** Starts the stand-in backend on the configured port and serves until the process is stopped. */
fun main() {
    val server = StubServer(log = true).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("SelreNor STAND-IN backend (not the real one) on ${server.baseUrl}/api/v1")
    println("Users: admin / admin123 (PIN 1234, all permissions); cajero / cajero123 (PIN 4321, caja)")
    server.store.updateVersion?.let { println("Offering update version $it") }
    CountDownLatch(1).await()
}
