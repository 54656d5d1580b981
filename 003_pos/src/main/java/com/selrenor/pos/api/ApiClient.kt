package com.selrenor.pos.api

import com.selrenor.pos.diag.Log
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * HTTP client for the server's API. Uses Java's `java.net.http.HttpClient`, with no
 * extra dependencies; sends the Bearer token on every request. Network errors → [OfflineException],
 * API errors → [ApiException].
 */
class ApiClient(private val baseUrl: () -> String) {
    /** Bearer token of the session, or null when there is no session. */
    @Volatile var token: String? = null

    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5))
        .build()
    /**
     * Unknown server fields are ignored, and null properties are omitted from request bodies
     * instead of being sent as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // --- auth ---
    suspend fun login(username: String, password: String, branchId: Int): LoginResponse {
        val response = post<LoginResponse, LoginRequest>(
            "/api/v1/auth/login",
            LoginRequest(username, password, branchId)
        )
        // The token is stored only after the response decodes successfully; a failed login leaves
        // the previous value unchanged.
        token = response.token
        return response
    }

    /**
     * The token is cleared in finally, so the client ends up without a session even when the
     * logout call fails or the device is offline.
     */
    suspend fun logout() { try { post<OkResponse, Map<String, String>>("/api/v1/auth/logout", emptyMap()) } finally { token = null } }

    suspend fun session(): SessionDto = get("/api/v1/auth/session")

    /** Verifies the caller's PIN. null = valid PIN (200); message = soft block (403). */
    suspend fun verifyPin(pin: String): String? = try {
        post<OkResponse, PinRequest>("/api/v1/auth/verify-pin", PinRequest(pin))
        null
    } catch (e: ApiException) {
        // Only 403 is turned into a returned message; any other API error, and OfflineException,
        // still propagate to the caller.
        if (e.status == 403) e.message else throw e
    }

    // --- branch ---
    suspend fun branches(): List<BranchDto> = get("/api/v1/branches")

    // --- catalog / refdata ---
    suspend fun catalog(): CatalogResponse = get("/api/v1/catalog/products")
    suspend fun stock(): List<StockLevelDto> = get("/api/v1/catalog/stock")
    suspend fun currencies(): CurrenciesResponse = get("/api/v1/currencies")
    suspend fun users(): List<UserDto> = get("/api/v1/users")
    suspend fun accounts(): List<AccountDto> = get("/api/v1/finance/accounts")
    suspend fun customers(): List<CustomerDto> = get("/api/v1/customers")

    // --- shift / sales ---
    suspend fun openShift(request: OpenShiftRequest): ShiftDto = post("/api/v1/shift/open", request)
    suspend fun closeShift(request: CloseShiftRequest): ClosureDto = post("/api/v1/shift/close", request)
    /** null = no open shift (empty body or `null`). */
    suspend fun openShiftOrNull(): ShiftDto? = getOrNull("/api/v1/shift")
    suspend fun registerSale(request: SaleRequest): SaleResponse = post("/api/v1/sales", request)

    // --- customers / movements ---
    suspend fun createCustomer(request: CreateCustomerRequest): CustomerDto = post("/api/v1/customers", request)
    suspend fun registerMovement(request: MovementRequest): MovementDto = post("/api/v1/inventory/movements", request)

    // --- credit ---
    suspend fun releaseCredit(request: CreditReleaseRequest): CreditReleaseResponse = post("/api/v1/credit/release", request)
    suspend fun createCreditRequest(request: CreditRequestCreate): CreditRequestDto = post("/api/v1/credit/requests", request)
    suspend fun creditRequestStatus(id: Int): CreditRequestStatusDto = get("/api/v1/credit/requests/$id/status")

    /**
     * Downloads a file by relative path, with ETag. 304 → [FileResult] without bytes (still current;
     * use the cache); null = 404.
     */
    suspend fun fetchFile(path: String, etag: String?): FileResult? = withContext(Dispatchers.IO) {
        val builder = HttpRequest.newBuilder(URI.create(baseUrl() + "/api/v1/files/" + path))
        token?.let { builder.header("Authorization", "Bearer $it") }
        etag?.let { builder.header("If-None-Match", it) }
        val response = send(builder.GET().build(), HttpResponse.BodyHandlers.ofByteArray())
        when (response.statusCode()) {
            // The etag may be absent, in which case it is null and the next fetch sends no
            // If-None-Match header.
            200 -> FileResult(response.body(), response.headers().firstValue("etag").orElse(null))
            // The server sends no body on 304, so the caller's own etag is returned alongside the
            // cached bytes.
            304 -> FileResult(null, etag)
            404 -> null
            else -> throw ApiException(response.statusCode(), "file_error", "HTTP ${response.statusCode()}")
        }
    }

    data class FileResult(val bytes: ByteArray?, val etag: String?)

    // --- internals ---
    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(requestRaw("GET", path, null))

    /** Lenient variant: if the server returns an empty body or `null` → null (e.g. no open shift). */
    private suspend inline fun <reified T> getOrNull(path: String): T? {
        val body = requestRaw("GET", path, null)
        /**
         * An empty body or the literal JSON null both mean "no open shift"; only other bodies are
         * decoded, so a malformed body still throws.
         */
        return if (body.isBlank() || body == "null") null else json.decodeFromString(body)
    }

    private suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        json.decodeFromString(requestRaw("POST", path, json.encodeToString(body)))

    private suspend inline fun <reified T> request(method: String, path: String, body: String?): T =
        json.decodeFromString(requestRaw(method, path, body))

    /** Makes the request and returns the raw JSON body; 4xx/5xx → [ApiException] (the server's envelope). */
    private suspend fun requestRaw(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // The 15-second timeout applies to the whole request, separate from the 5-second connect
        // timeout set on the client.
        val builder = HttpRequest.newBuilder(URI.create(baseUrl() + path))
            .timeout(Duration.ofSeconds(15))
        token?.let { builder.header("Authorization", "Bearer $it") }
        val req = if (method == "GET") builder.GET() else
            builder.header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body ?: ""))
        val response = send(req.build(), HttpResponse.BodyHandlers.ofString()) // 4xx/5xx do not throw
        // HttpClient returns 4xx/5xx as normal responses, so this check is the only place they
        // become ApiException.
        if (response.statusCode() >= 400) throw toApiException(response)
        response.body()
    }

    /** One HTTP request with diagnostics: logs method/path, status and duration, and the transport
     *  error. */
    private fun <T> send(request: HttpRequest, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        val method = request.method()
        val url = request.uri().toString()
        val startedAt = System.nanoTime()
        return try {
            val response = http.send(request, handler)
            val ms = (System.nanoTime() - startedAt) / 1_000_000
            val status = response.statusCode()
            if (status >= 400) {
                // Server failure: the status and the sanitized, capped body are logged.
                Log.warn("http", "$method $url -> $status in ${ms}ms; response=${bodySnippet(response.body())}")
            } else {
                Log.info("http", "$method $url -> $status in ${ms}ms")
            }
            response
        } catch (e: IOException) {
            val ms = (System.nanoTime() - startedAt) / 1_000_000
            Log.error("http", "$method $url -> transport failure after ${ms}ms", e)
            // Only transport IOExceptions become OfflineException; HTTP error statuses are
            // returned here and handled by the callers.
            throw OfflineException(e)
        }
    }

    /** Capped, sanitized preview of the body for the log. */
    private fun bodySnippet(body: Any?): String = when (body) {
        // Byte bodies are logged only by size, never by content.
        null -> "<empty>"
        is ByteArray -> "<${body.size} bytes>"
        else -> body.toString()
    }.let { raw ->
        val redacted = TOKEN_FIELD.replace(raw) { "\"${it.groupValues[1]}\":\"***\"" }
        // Collapses newlines and runs of whitespace so each response fits on one log line.
        val oneLine = WHITESPACE.replace(redacted, " ").trim()
        // Caps the logged snippet at 500 characters, so a 2000-character body is logged as its
        // first 500 characters followed by "…".
        if (oneLine.length > MAX_BODY_CHARS) oneLine.take(MAX_BODY_CHARS) + "…" else oneLine
    }

    /** Converts a >=400 response to the server's error envelope; tolerant of non-JSON bodies. */
    private fun toApiException(response: HttpResponse<String>): ApiException {
        // A non-JSON or differently shaped error body must not hide the HTTP failure, so decoding
        // errors are swallowed and the status-based code and message are used instead, e.g. a 502
        // HTML page becomes code "http_502".
        val parsed = runCatching { json.decodeFromString<ErrorBody>(response.body()) }.getOrNull()
        return ApiException(
            response.statusCode(),
            parsed?.error?.code ?: "http_${response.statusCode()}",
            parsed?.error?.message ?: "Error HTTP ${response.statusCode()}"
        )
    }

    private companion object {
        const val MAX_BODY_CHARS = 500
        val WHITESPACE = Regex("\\s+")
        /**
         * Redacts string values of these keys before logging, e.g. {"token":"abc"} is logged as
         * {"token":"***"}. Keys whose values are not strings are not matched.
         */
        val TOKEN_FIELD = Regex("\"(token|password|passwordHash)\"\\s*:\\s*\"[^\"]*\"")
    }
}
