/*
 * STAND-IN BACKEND — NOT THE REAL ONE. The real SelreNor backend is not part of this project; this
 * in-memory replacement serves only what the POS client calls, for development and tests. It is a
 * test source and never ships in the application jar.
 */
package com.selrenor.pos.stub

import com.selrenor.pos.api.CreditRequestDto
import com.selrenor.pos.api.ErrorBody
import com.selrenor.pos.api.ErrorDetail
import com.selrenor.pos.api.ImageUploadResponse
import com.selrenor.pos.api.OkResponse
import com.selrenor.pos.api.OpenShiftRequest
import com.selrenor.pos.api.PinRequest
import com.selrenor.pos.stub.StubStore.Companion.PERM_CAJA
import com.selrenor.pos.stub.StubStore.Companion.PERM_CLOSURES_REPORT
import com.selrenor.pos.stub.StubStore.Companion.PERM_INVENTORY
import com.selrenor.pos.stub.StubStore.Companion.PERM_SALES_REPORT
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/** JSON as the client writes it: unknown keys ignored, nulls left out. */
internal val stubJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

/** An answer: status, body (null = none) and extra headers. */
internal class Reply(
    val status: Int,
    val body: ByteArray?,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

internal inline fun <reified T> ok(value: T): Reply = Reply(200, stubJson.encodeToString(value).toByteArray())

/** One request: path parameters, query, body and, on authenticated routes, the session. */
internal class Call(val exchange: HttpExchange, val params: Map<String, String>) {
    val body: ByteArray = exchange.requestBody.readBytes()
    var session: StubStore.Session? = null
    val s: StubStore.Session get() = session!!

    private val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv ->
            URLDecoder.decode(kv.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(kv.substringAfter('=', ""), Charsets.UTF_8)
        }

    fun query(name: String): String? = query[name]?.trim()?.ifEmpty { null }

    fun int(name: String): Int = params[name]?.toIntOrNull() ?: throw StubError(404, "not_found", "Recurso no encontrado")

    fun date(name: String): LocalDate? = query(name)?.let {
        runCatching { LocalDate.parse(it) }.getOrNull() ?: throw StubError(422, "invalid_date", "Fecha inválida: $it (use aaaa-mm-dd)")
    }

    fun branchFilter(): Int? =
        query("branchId")?.let { it.toIntOrNull() ?: throw StubError(422, "invalid_branch", "Sucursal inválida: $it") }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    inline fun <reified T> read(): T = stubJson.decodeFromString(String(body, Charsets.UTF_8))
}

/** The endpoints under `/api/v1` the client calls, each on the [store]. */
internal class StubRoutes(private val store: StubStore, private val log: Boolean) {

    private class Route(val method: String, pattern: String, val auth: Boolean, val permission: String?, val handler: (Call) -> Reply) {
        val parts = pattern.split('/')

        /** Path parameters when [segs] fit the pattern; `{name+}` takes the rest of the path. */
        fun match(segs: List<String>): Map<String, String>? {
            val out = mutableMapOf<String, String>()
            for ((i, p) in parts.withIndex()) {
                if (p.endsWith("+}")) {
                    if (i >= segs.size) return null
                    out[p.trim('{', '}', '+')] = segs.drop(i).joinToString("/")
                    return out
                }
                val s = segs.getOrNull(i) ?: return null
                if (p.startsWith("{")) out[p.trim('{', '}')] = s else if (p != s) return null
            }
            return if (segs.size == parts.size) out else null
        }
    }

    private val requestIds = AtomicLong()

    private fun route(method: String, pattern: String, auth: Boolean = true, permission: String? = null, handler: (Call) -> Reply) =
        Route(method, pattern, auth, permission, handler)

    private val routes = listOf(
        // auth
        route("POST", "auth/login", auth = false) { ok(store.login(it.read())) },
        route("POST", "auth/logout") { store.logout(it.s); ok(OkResponse(true)) },
        route("GET", "auth/session") { ok(store.sessionDto(it.s)) },
        route("POST", "auth/verify-pin") { store.verifyPin(it.s, it.read<PinRequest>().pin); ok(OkResponse(true)) },
        route("GET", "health", auth = false) { ok(OkResponse(true)) },
        // sync reads
        route("GET", "branches", auth = false) { ok(synchronized(store) { store.branches.toList() }) },
        route("GET", "company") { ok(store.company) },
        route("GET", "catalog/products") { ok(store.catalog()) },
        route("GET", "catalog/stock") { ok(store.stock(it.s.branch.id)) },
        route("GET", "currencies") { ok(store.currencies()) },
        route("GET", "users", permission = PERM_CAJA) { ok(store.users()) },
        route("GET", "finance/accounts", permission = PERM_CAJA) { ok(store.accounts()) },
        route("GET", "customers") { ok(store.customers()) },
        route("GET", "shift") { ok(store.openShift(it.s.branch.id)) },
        // shift and sales
        route("POST", "shift/open", permission = PERM_CAJA) { ok(store.openShift(it.s, it.read<OpenShiftRequest>())) },
        route("POST", "shift/close", permission = PERM_CAJA) { ok(store.closeShift(it.s, it.read())) },
        route("POST", "sales") { ok(store.registerSale(it.s, it.read())) },
        route("POST", "inventory/movements", permission = PERM_INVENTORY) { ok(store.registerMovement(it.s, it.read())) },
        // customers
        route("POST", "customers") { ok(store.createCustomer(it.read())) },
        route("POST", "customers/sync") { ok(store.syncCustomer(it.read())) },
        // catalog
        route("POST", "catalog/products") { ok(store.createProduct(it.read())) },
        route("POST", "catalog/products/sync") { ok(store.syncProduct(it.read())) },
        route("POST", "catalog/products/image") { call ->
            val sku = call.query("sku") ?: throw StubError(422, "invalid_sku", "El SKU es obligatorio")
            ok(ImageUploadResponse(store.storeProductImage(sku, call.body, call.header("Content-Type") ?: "")))
        },
        route("PUT", "catalog/products/{id}") { ok(store.updateProduct(it.int("id"), it.read())) },
        route("DELETE", "catalog/products/{id}") { store.deleteProduct(it.int("id")); ok(OkResponse(true)) },
        route("POST", "catalog/products/{sku}/image") { call ->
            val (bytes, type) = multipartFile(call.body, call.header("Content-Type").orEmpty())
                ?: throw StubError(422, "missing_file", "Falta la parte \"file\" con la imagen")
            ok(ImageUploadResponse(store.storeProductImage(call.params.getValue("sku"), bytes, type)))
        },
        route("POST", "catalog/brands/sync", permission = PERM_INVENTORY) { ok(store.syncBrand(it.read())) },
        route("POST", "catalog/groups/sync", permission = PERM_INVENTORY) { ok(store.syncGroup(it.read())) },
        // credit
        route("POST", "credit/release") { ok(store.releaseCredit(it.read())) },
        route("POST", "credit/requests") { ok(store.createCreditRequest(it.read())) },
        route("GET", "credit/requests/{id}") { call ->
            val r = store.creditRequest(call.int("id"))
            // The DTO's fields, plus the customer and amount the polling screen reads.
            val base = stubJson.encodeToJsonElement(CreditRequestDto(r.id, r.status, false)).jsonObject
            ok(JsonObject(base + mapOf("customerId" to JsonPrimitive(r.customerId), "amount" to JsonPrimitive(StubStore.money(r.amount)))))
        },
        route("GET", "credit/requests/{id}/status") { ok(store.creditRequestStatus(it.int("id"))) },
        // files
        route("GET", "files/{path+}") { call ->
            val f = store.file(call.params.getValue("path")) ?: throw StubError(404, "not_found", "El archivo no existe")
            val inm = call.header("If-None-Match")?.split(',')?.map { it.trim() }.orEmpty()
            if (f.etag in inm || "*" in inm) Reply(304, null, headers = mapOf("ETag" to f.etag))
            else Reply(200, f.bytes, f.contentType, mapOf("ETag" to f.etag))
        },
        // reports
        route("GET", "reports/closures", permission = PERM_CLOSURES_REPORT) {
            ok(store.reportClosures(it.date("from"), it.date("to"), it.branchFilter()))
        },
        route("POST", "closures/{id}/validate", permission = PERM_CLOSURES_REPORT) { ok(store.validateClosure(it.s, it.int("id"))) },
        route("GET", "reports/sales-by-payment", permission = PERM_SALES_REPORT) {
            ok(store.salesByPayment(it.date("from"), it.date("to"), it.branchFilter()))
        },
        route("GET", "reports/sales-by-product", permission = PERM_SALES_REPORT) {
            ok(store.salesByProduct(it.date("from"), it.date("to"), it.branchFilter()))
        },
        // updates (asked before login, so tokenless)
        route("GET", "updates/latest", auth = false) { call ->
            val manifest = store.updateManifest(call.query("os") ?: "linux", call.query("arch") ?: "x64")
                ?: throw StubError(404, "no_update", "No hay actualizaciones disponibles")
            ok(manifest)
        },
        route("GET", "updates/files/{artifact}", auth = false) { call ->
            val bytes = store.artifact(call.params.getValue("artifact"))
                ?: throw StubError(404, "not_found", "El instalador no existe")
            Reply(200, bytes, "application/octet-stream")
        },
    )

    /** Answers one exchange; every refusal has the `{"error":{code,message,requestId}}` body. */
    fun handle(exchange: HttpExchange) {
        val requestId = "stub-" + requestIds.incrementAndGet().toString().padStart(6, '0')
        val reply = try {
            dispatch(exchange)
        } catch (e: StubError) {
            error(e.status, e.code, e.message, requestId)
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization's decoding errors are IllegalArgumentExceptions.
            error(400, "bad_request", "El cuerpo de la solicitud no es válido", requestId)
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "internal", "Error interno del servidor", requestId)
        }
        try {
            exchange.responseHeaders.add("X-Request-Id", requestId)
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val body = reply.body?.takeIf { it.isNotEmpty() }
            if (body != null) exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
        } finally {
            exchange.close()
        }
        if (log) println("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        if (!path.startsWith(PREFIX)) throw StubError(404, "not_found", "Recurso no encontrado")
        val segs = path.removePrefix(PREFIX).split('/').filter { it.isNotEmpty() }
        var otherMethod = false
        for (r in routes) {
            val params = r.match(segs) ?: continue
            if (r.method != exchange.requestMethod) {
                otherMethod = true
                continue
            }
            val call = Call(exchange, params)
            if (r.auth) {
                val token = call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                val session = store.session(token)
                if (r.permission != null && r.permission !in session.user.permissions) {
                    throw StubError(403, "forbidden", "No tiene permiso para esta operación")
                }
                call.session = session
            }
            return r.handler(call)
        }
        if (otherMethod) throw StubError(405, "method_not_allowed", "Método no permitido")
        throw StubError(404, "not_found", "Recurso no encontrado")
    }

    private fun error(status: Int, code: String, message: String, requestId: String) =
        Reply(status, stubJson.encodeToString(ErrorBody(ErrorDetail(code, message, requestId))).toByteArray())

    /** The part named "file" of a multipart/form-data body: its bytes and content type. */
    private fun multipartFile(body: ByteArray, contentType: String): Pair<ByteArray, String>? {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
        // ISO-8859-1 maps every byte to one char and back, so the file bytes survive the split.
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            if (!Regex("name=\"file\"").containsMatchIn(headers)) continue
            val type = Regex("(?i)content-type:\\s*([^\r\n]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) to type
        }
        return null
    }

    private companion object {
        const val PREFIX = "/api/v1/"
    }
}
