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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * HTTP client for the backend. Uses `java.net.http.HttpClient` (HTTP/1.1) with `suspend` via
 * coroutines. The base URL comes from [baseUrl] (read on every request: a changed URL takes effect
 * at once). Every error response (`{"error":{code,message,requestId}}`) is turned into
 * [ApiException]; transport failures (no network / connect timeout / dropped socket) into [OfflineException].
 *
 * The Bearer token lives in memory (`var token`).
 */
class ApiClient(
    /** Base URL of the backend (`http://host:port`). Read on every request so that changes apply live. */
    private val baseUrl: () -> String,
) {
    /** HTTP/1.1 connection with a 5 s connect timeout. */
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    /** Lenient: ignores unknown fields and writes no explicit nulls. */
    private val json = Json {
        // Unknown fields are ignored so new backend fields do not break decoding of existing DTOs.
        ignoreUnknownKeys = true
        // With explicitNulls off, null properties are left out when encoding, and missing nullable
        // fields decode as null.
        explicitNulls = false
    }

    /** Current Bearer JWT (null = not authenticated). */
    @Volatile
    var token: String? = null

    /**
     * POST `/api/v1/auth/login`. Success → keeps `token` in memory and returns [LoginResponse]. HTTP error →
     * [ApiException]. No network → [OfflineException].
     */
    suspend fun login(username: String, password: String, branchId: Int): LoginResponse {
        val raw = requestRaw("POST", "/api/v1/auth/login", json.encodeToString(LoginRequest(username, password, branchId)))
        val response = json.decodeFromString<LoginResponse>(raw)
        // The token is stored only after the response decodes; a failed or malformed login leaves
        // the previous token in place.
        token = response.token
        return response
    }

    /**
     * POST `/api/v1/auth/logout`: ends the session on the server and clears the in-memory token at
     * the end, even if the call fails.
     */
    suspend fun logout() {
        try {
            // The empty map encodes as "{}", so the POST carries a JSON object body instead of an
            // empty string.
            val raw = requestRaw("POST", "/api/v1/auth/logout", json.encodeToString(emptyMap<String, String>()))
            json.decodeFromString<OkResponse>(raw)
        } finally {
            // Clearing in finally makes local logout happen even when the server call throws an
            // ApiException or OfflineException.
            token = null
        }
    }

    /**
     * GET `/api/v1/auth/session`: the current session's data. HTTP error → [ApiException];
     * no network → [OfflineException].
     */
    suspend fun session(): SessionDto = get("/api/v1/auth/session")

    /**
     * POST `/api/v1/auth/verify-pin`: null if the PIN is valid; 403 → the error's message.
     * Other errors propagate. No network → [OfflineException].
     */
    suspend fun verifyPin(pin: String): String? = try {
        val raw = requestRaw("POST", "/api/v1/auth/verify-pin", json.encodeToString(PinRequest(pin)))
        json.decodeFromString<OkResponse>(raw)
        null
    } catch (e: ApiException) {
        // Only a 403 is turned into a message; every other ApiException and any OfflineException
        // still reach the caller.
        if (e.status == 403) e.message else throw e
    }

    /** GET `/api/v1/branches`: branches. */
    suspend fun branches(): List<BranchDto> = get("/api/v1/branches")

    /** GET `/api/v1/company`: company data. */
    suspend fun company(): CompanyDto = get("/api/v1/company")

    /** GET `/api/v1/catalog/products`: product catalog. */
    suspend fun catalog(): CatalogResponse = get("/api/v1/catalog/products")

    /** GET `/api/v1/catalog/stock`: stock levels. */
    suspend fun stock(): List<StockLevelDto> = get("/api/v1/catalog/stock")

    /** GET `/api/v1/currencies`: supported currencies. */
    suspend fun currencies(): CurrenciesResponse = get("/api/v1/currencies")

    /** GET `/api/v1/users`: users. */
    suspend fun users(): List<UserDto> = get("/api/v1/users")

    /** GET `/api/v1/finance/accounts`: financial accounts. */
    suspend fun accounts(): List<AccountDto> = get("/api/v1/finance/accounts")

    /** GET `/api/v1/customers`: customer catalog. */
    suspend fun customers(): List<CustomerDto> = get("/api/v1/customers")

    /** POST `/api/v1/shift/open`: opens the shift. */
    suspend fun openShift(req: OpenShiftRequest): ShiftDto =
        post("/api/v1/shift/open", req)

    /** POST `/api/v1/shift/close`: closes the shift and returns the closure. */
    suspend fun closeShift(req: CloseShiftRequest): ClosureDto =
        post("/api/v1/shift/close", req)

    /**
     * GET `/api/v1/shift`: the open shift, or null if there is none (no body, or a literal "null").
     */
    suspend fun openShiftOrNull(): ShiftDto? = getOrNull("/api/v1/shift")

    /** POST `/api/v1/sales`: registers a sale. */
    suspend fun registerSale(req: SaleRequest): SaleResponse =
        post("/api/v1/sales", req)

    /** POST `/api/v1/customers`: creates a customer. */
    suspend fun createCustomer(req: CreateCustomerRequest): CustomerDto =
        post("/api/v1/customers", req)

    /** POST `/api/v1/customers/sync`: uploads a customer created offline. */
    suspend fun syncCustomer(req: CustomerSyncRequest): CustomerSyncResponse =
        post("/api/v1/customers/sync", req)

    /** POST `/api/v1/inventory/movements`: registers an inventory movement. */
    suspend fun registerMovement(req: MovementRequest): MovementDto =
        post("/api/v1/inventory/movements", req)

    /** POST `/api/v1/catalog/products`: creates a product. */
    suspend fun createProduct(req: ProductWriteRequest): ProductDto = post("/api/v1/catalog/products", req)

    /** PUT `/api/v1/catalog/products/{id}`: updates a product. */
    suspend fun updateProduct(id: Int, req: ProductWriteRequest): ProductDto =
        put("/api/v1/catalog/products/$id", req)

    /** DELETE `/api/v1/catalog/products/{id}`: deletes a product; the response body is ignored. */
    suspend fun deleteProduct(id: Int) {
        // The response body is read as a string but ignored; a status of 400 or more still throws.
        requestRaw("DELETE", "/api/v1/catalog/products/$id", null)
    }

    /** POST `/api/v1/catalog/products/sync`: uploads a product created offline. */
    suspend fun syncProduct(req: ProductSyncRequest): ProductSyncResponse =
        post("/api/v1/catalog/products/sync", req)

    /** POST `/api/v1/catalog/brands/sync`: uploads a brand created offline. */
    suspend fun syncBrand(req: ClassificationSyncRequest): BrandSyncResponse =
        post("/api/v1/catalog/brands/sync", req)

    /** POST `/api/v1/catalog/groups/sync`: uploads a category/group created offline. */
    suspend fun syncCategory(req: ClassificationSyncRequest): CategorySyncResponse =
        post("/api/v1/catalog/groups/sync", req)

    /**
     * Uploads the image ([bytes]) of product [sku] and returns the relative path the backend stored.
     * Runs on `Dispatchers.IO` so as not to block coroutines.
     */
    suspend fun uploadProductImage(sku: String, bytes: ByteArray, contentType: String): String =
        withContext(Dispatchers.IO) {
            // The boundary embeds nanoTime so it varies between uploads; it must match the
            // Content-Type header below exactly.
            val boundary = "----selrenor${System.nanoTime()}"
            val body = MultipartUtility(boundary).apply {
                addFilePart(
                    "file",
                    ProductImageUpload(name = "$sku.jpg", bytes = bytes, contentType = contentType),
                )
            }.build()

            val request = HttpRequest.newBuilder(URI.create("${baseUrl()}/api/v1/catalog/products/$sku/image"))
                .timeout(Duration.ofSeconds(60)) // an image file, not the 15 s default
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build()
            val response = send(request, HttpResponse.BodyHandlers.ofString())
            // This path repeats requestRaw's status check because it needs a multipart body and a
            // longer timeout.
            if (response.statusCode() >= 400) throw response.toApiException()
            json.decodeFromString<ImageUploadResponse>(response.body()).imagePath
        }

    /** POST `/api/v1/credit/release`: releases credit. */
    suspend fun releaseCredit(req: CreditReleaseRequest): CreditReleaseResponse =
        post("/api/v1/credit/release", req)

    /** POST `/api/v1/credit/requests`: creates a credit request. */
    suspend fun createCreditRequest(req: CreditRequestCreate): CreditRequestDto =
        post("/api/v1/credit/requests", req)

    /**
     * GET `/api/v1/credit/requests/{id}/status`: the status of a credit request.
     */
    suspend fun creditRequestStatus(id: Int): CreditRequestStatusDto =
        get("/api/v1/credit/requests/$id/status")

    /** GET `/api/v1/health`: true if the server answers; false if it does not answer or fails. */
    suspend fun health(): Boolean = try {
        get<OkResponse>("/api/v1/health").ok
    } catch (e: Exception) {
        false
    }

    /** GET `/api/v1/reports/closures`: closures in the range (dates `yyyy-MM-dd`; no branch = all). */
    suspend fun reportClosures(from: String?, to: String?, branchId: Int?): List<ClosureDto> =
        get("/api/v1/reports/closures" + reportQuery(from, to, branchId))

    /** POST `/api/v1/closures/{id}/validate`: marks a closure as validated. */
    suspend fun validateClosure(id: Int): ClosureDto =
        post("/api/v1/closures/$id/validate", emptyMap<String, String>())

    /** GET `/api/v1/reports/sales-by-payment`: sales by payment method and currency. */
    suspend fun salesByPaymentMethod(from: String?, to: String?, branchId: Int?): List<PaymentMethodRowDto> =
        get("/api/v1/reports/sales-by-payment" + reportQuery(from, to, branchId))

    /** GET `/api/v1/reports/sales-by-product`: sales by product (variant). */
    suspend fun salesByProduct(from: String?, to: String?, branchId: Int?): List<ProductRowDto> =
        get("/api/v1/reports/sales-by-product" + reportQuery(from, to, branchId))

    /** Query string of the report filters; a null filter is left out. */
    private fun reportQuery(from: String?, to: String?, branchId: Int?): String =
        listOfNotNull(from?.let { "from=$it" }, to?.let { "to=$it" }, branchId?.let { "branchId=$it" })
            .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

    /**
     * GETs a cacheable file from `GET /api/v1/files/{path+}` with a conditional ETag. 200 → bytes +
     * new etag; **304 → null bytes** (use the cache); 404 → null; any other status → [ApiException].
     */
    suspend fun fetchFile(path: String, etag: String?): FileResult? =
        withContext(Dispatchers.IO) {
            val request = HttpRequest.newBuilder(URI.create("${baseUrl()}/api/v1/files/$path"))
                .apply {
                    token?.let { header("Authorization", "Bearer $it") }
                    // If-None-Match is sent only when a cached etag exists; without it the server
                    // has no basis for a 304.
                    etag?.let { header("If-None-Match", it) }
                }
                .GET()
                .build()
            // Raw bytes: the caller decides whether they parse as the expected format.
            val response = send(request, HttpResponse.BodyHandlers.ofByteArray())
            when (response.statusCode()) {
                // When the server omits the etag header, the new etag is null and later fetches
                // are unconditional.
                200 -> FileResult(bytes = response.body(), etag = response.headers().firstValue("etag").orElse(null))
                // On 304 the caller's own etag is returned, so the cache key stays the same.
                304 -> FileResult(bytes = null, etag = etag) // unchanged: use the cached version
                404 -> null                                  // does not exist
                else -> throw ApiException(response.statusCode(), "file_error", "HTTP ${response.statusCode()}")
            }
        }

    // --- plumbing -----------------------------------------------------------------------------

    private suspend inline fun <reified T> get(path: String): T = request("GET", path, body = null)

    /**
     * GET that returns null when the body is empty or a literal `null`. HTTP errors propagate.
     */
    private suspend inline fun <reified T> getOrNull(path: String): T? {
        val raw = requestRaw("GET", path, body = null)
        // A blank body or the literal "null" both mean "no result"; anything else must decode as T
        // or the decode throws.
        return if (raw.isBlank() || raw == "null") null else json.decodeFromString<T>(raw)
    }

    private suspend inline fun <reified T, reified B> post(path: String, body: B): T =
        request("POST", path, json.encodeToString(body))

    private suspend inline fun <reified T, reified B> put(path: String, body: B): T =
        request("PUT", path, json.encodeToString(body))

    /** Runs the request and decodes the body as [T]. */
    private suspend inline fun <reified T> request(method: String, path: String, body: String?): T =
        json.decodeFromString<T>(requestRaw(method, path, body))

    /**
     * Runs the request on [Dispatchers.IO] (the JDK `HttpClient` is synchronous and would block the
     * coroutine). Returns the raw body; a status >= 400 is turned into [ApiException].
     */
    private suspend fun requestRaw(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // The base URL is read on every call, so a changed URL applies to the next request; path
        // is appended unencoded.
        val request = HttpRequest.newBuilder(URI.create("${baseUrl()}$path"))
            // total wall-clock time per request: the client's connectTimeout covers only connecting;
            // without it a hung backend (connects but sends no headers) waits without bound.
            .timeout(Duration.ofSeconds(15))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .let { b ->
                if (method == "GET") b.GET()
                else b.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(body ?: ""))
            }
            .build()

        val response = send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() >= 400) throw response.toApiException()
        response.body()
    }

    /**
     * Sends the request with diagnostics: logs method + URL + status + duration, and an excerpt of
     * the response BODY when it is an error (4xx/5xx). Transport failures (no network / connect
     * timeout / dropped socket) are logged and turned into [OfflineException].
     *
     * Redaction: the body is NEVER logged in full — [bodySnippet] truncates, redacts the sensitive
     * fields, and NEVER logs binaries. A 5xx keeps almost the whole body (up to
     * [MAX_SERVER_ERROR_CHARS]); the rest up to [MAX_BODY_CHARS].
     */
    @PublishedApi
    internal fun <T> send(request: HttpRequest, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        val method = request.method()
        val url = request.uri().toString()
        val started = System.nanoTime()
        return try {
            val response = http.send(request, handler)
            // Elapsed time is computed from nanoTime, so wall-clock changes do not skew the
            // duration; dividing by 1_000_000 turns nanoseconds into milliseconds.
            val ms = (System.nanoTime() - started) / 1_000_000
            val code = response.statusCode()
            // Any status of 400 or more is logged at warn level with a body snippet; a status of
            // 500 or more gets the larger 8000-character limit.
            if (code >= 400) {
                Log.warn(
                    "http",
                    "$method $url -> $code in ${ms}ms; response=${bodySnippet(response.body(), if (code >= 500) MAX_SERVER_ERROR_CHARS else MAX_BODY_CHARS)}",
                )
            } else {
                Log.info("http", "$method $url -> $code in ${ms}ms")
            }
            response
        } catch (e: IOException) {
            val ms = (System.nanoTime() - started) / 1_000_000
            Log.error("http", "$method $url -> transport failure after ${ms}ms", e)
            throw OfflineException(e)
        }
    }

    /** A readable error body for the log: redacted text on one line and truncated, or the size for binaries. */
    private fun bodySnippet(body: Any?, limit: Int = MAX_BODY_CHARS): String = when (body) {
        // A ByteArray body is reduced to its size and never printed, so a binary response cannot
        // reach the log.
        null -> "<empty>"
        is String -> body
        is ByteArray -> "<${body.size} bytes>" // binaries never reach the log
        else -> body.toString()
    }
        // Redaction: scrub BEFORE the truncation — a token/hash at the head of a long
        // payload must not survive a cut inside the value. Only (token|password|passwordHash)
        // keys are covered.
        .replace(TOKEN_FIELD) { "\"${it.groupValues[1]}\":\"***\"" }
        .replace(WHITESPACE, " ")
        .trim()
        .let { clean -> if (clean.length > limit) "${clean.take(limit)}…" else clean }

    /** Turns an error body `{"error":{code,message,requestId}}` into an [ApiException]. */
    private fun HttpResponse<String>.toApiException(): ApiException {
        // A body that is not the expected error JSON, or an empty one, yields null here instead of
        // throwing, so the fallbacks below still build an exception.
        val errBody = runCatching { json.decodeFromString<ErrorBody>(body()) }.getOrNull()
        return ApiException(
            status = statusCode(),
            code = errBody?.error?.code ?: "http_${statusCode()}",
            message = errBody?.error?.message ?: "Error HTTP ${statusCode()}",
            requestId = errBody?.error?.requestId,
        )
    }

    /** Result of a conditional file fetch: new bytes + etag (null bytes = 304, use the cache). */
    data class FileResult(val bytes: ByteArray?, val etag: String?)

    private companion object {
        /** Cap on the body snippet logged for errors that are not 5xx. */
        const val MAX_BODY_CHARS = 500

        /** Cap for 5xx bodies: keeps almost all of a server error, but bounds a huge dump. */
        const val MAX_SERVER_ERROR_CHARS = 8000

        /** Any run of whitespace (collapsed to one space in the log). */
        val WHITESPACE = Regex("\\s+")

        /** Sensitive fields (JWT/credentials) in any JSON layout — `"token":"eyJ…"`. */
        val TOKEN_FIELD = Regex("\"(token|password|passwordHash)\"\\s*:\\s*\"[^\"]*\"")
    }
}
