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
 * HTTP client contra el backend. Usa `java.net.http.HttpClient` (HTTP/1.1) con `suspend` via
 * coroutines. Base URL viene de [baseUrl] (se lee en cada request: cambiar la URL es efectivo al
 * instante). Toda respuesta de error (`{"error":{code,message,requestId}}`) se traduce a
 * [ApiException]; fallos de transporte (sin red / connect timeout / socket caído) a [OfflineException].
 *
 * El token Bearer vive en memoria (`var token`).
 */
class ApiClient(
    /** URL base del backend (`http://host:port`). Se lee en cada request para aplicar cambios en caliente. */
    private val baseUrl: () -> String,
) {
    /** Conexión HTTP/1.1 con connect timeout de 5 s. */
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    /** Lenient: ignora campos desconocidos y no escribe nulls explícitos. */
    private val json = Json {
        // Unknown fields are ignored so new backend fields do not break decoding of existing DTOs.
        ignoreUnknownKeys = true
        // With explicitNulls off, null properties are left out when encoding, and missing nullable
        // fields decode as null.
        explicitNulls = false
    }

    /** Bearer JWT actual (null = no autenticado). */
    @Volatile
    var token: String? = null

    /**
     * POST `/api/v1/auth/login`. Éxito → guarda `token` en memoria y devuelve [LoginResponse]. Error HTTP →
     * [ApiException]. Sin red → [OfflineException].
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
     * POST `/api/v1/auth/logout`: cierra la sesión en el servidor y limpia el token en memoria al
     * final, aun si la llamada falla.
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
     * GET `/api/v1/auth/session`: datos de la sesión actual. Error HTTP → [ApiException];
     * sin red → [OfflineException].
     */
    suspend fun session(): SessionDto = get("/api/v1/auth/session")

    /**
     * POST `/api/v1/auth/verify-pin`: null si el PIN es válido; 403 → mensaje del error.
     * Otros errores propagan. Sin red → [OfflineException].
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

    /** GET `/api/v1/branches`: sucursales. */
    suspend fun branches(): List<BranchDto> = get("/api/v1/branches")

    /** GET `/api/v1/company`: datos de la empresa. */
    suspend fun company(): CompanyDto = get("/api/v1/company")

    /** GET `/api/v1/catalog/products`: catálogo de productos. */
    suspend fun catalog(): CatalogResponse = get("/api/v1/catalog/products")

    /** GET `/api/v1/catalog/stock`: niveles de stock. */
    suspend fun stock(): List<StockLevelDto> = get("/api/v1/catalog/stock")

    /** GET `/api/v1/currencies`: divisas soportadas. */
    suspend fun currencies(): CurrenciesResponse = get("/api/v1/currencies")

    /** GET `/api/v1/users`: usuarios. */
    suspend fun users(): List<UserDto> = get("/api/v1/users")

    /** GET `/api/v1/finance/accounts`: cuentas financieras. */
    suspend fun accounts(): List<AccountDto> = get("/api/v1/finance/accounts")

    /** GET `/api/v1/customers`: catálogo de clientes. */
    suspend fun customers(): List<CustomerDto> = get("/api/v1/customers")

    /** POST `/api/v1/shift/open`: abre el turno. */
    suspend fun openShift(req: OpenShiftRequest): ShiftDto =
        post("/api/v1/shift/open", req)

    /** POST `/api/v1/shift/close`: cierra el turno y devuelve el cierre. */
    suspend fun closeShift(req: CloseShiftRequest): ClosureDto =
        post("/api/v1/shift/close", req)

    /**
     * GET `/api/v1/shift`: el turno abierto, o null si no hay (sin body, o "null" literal).
     */
    suspend fun openShiftOrNull(): ShiftDto? = getOrNull("/api/v1/shift")

    /** POST `/api/v1/sales`: registra una venta. */
    suspend fun registerSale(req: SaleRequest): SaleResponse =
        post("/api/v1/sales", req)

    /** POST `/api/v1/customers`: alta de cliente. */
    suspend fun createCustomer(req: CreateCustomerRequest): CustomerDto =
        post("/api/v1/customers", req)

    /** POST `/api/v1/customers/sync`: sube un cliente creado offline. */
    suspend fun syncCustomer(req: CustomerSyncRequest): CustomerSyncResponse =
        post("/api/v1/customers/sync", req)

    /** POST `/api/v1/inventory/movements`: registra un movimiento de inventario. */
    suspend fun registerMovement(req: MovementRequest): MovementDto =
        post("/api/v1/inventory/movements", req)

    /** POST `/api/v1/catalog/products`: crea un producto. */
    suspend fun createProduct(req: ProductWriteRequest): ProductDto = post("/api/v1/catalog/products", req)

    /** PUT `/api/v1/catalog/products/{id}`: actualiza un producto. */
    suspend fun updateProduct(id: Int, req: ProductWriteRequest): ProductDto =
        put("/api/v1/catalog/products/$id", req)

    /** DELETE `/api/v1/catalog/products/{id}`: elimina un producto; el body de respuesta se ignora. */
    suspend fun deleteProduct(id: Int) {
        // The response body is read as a string but ignored; a status of 400 or more still throws.
        requestRaw("DELETE", "/api/v1/catalog/products/$id", null)
    }

    /** POST `/api/v1/catalog/products/sync`: sube un producto creado offline. */
    suspend fun syncProduct(req: ProductSyncRequest): ProductSyncResponse =
        post("/api/v1/catalog/products/sync", req)

    /** POST `/api/v1/catalog/brands/sync`: sube una marca creada offline. */
    suspend fun syncBrand(req: ClassificationSyncRequest): BrandSyncResponse =
        post("/api/v1/catalog/brands/sync", req)

    /** POST `/api/v1/catalog/groups/sync`: sube una categoría/grupo creada offline. */
    suspend fun syncCategory(req: ClassificationSyncRequest): CategorySyncResponse =
        post("/api/v1/catalog/groups/sync", req)

    /**
     * Sube la imagen ([bytes]) del producto [sku] y devuelve la ruta relativa que el backend guardó.
     * Corre en `Dispatchers.IO` para no bloquear coroutinas.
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
                .timeout(Duration.ofSeconds(60)) // archivo de imagen, no el default de 15s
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

    /** POST `/api/v1/credit/release`: libera crédito. */
    suspend fun releaseCredit(req: CreditReleaseRequest): CreditReleaseResponse =
        post("/api/v1/credit/release", req)

    /** POST `/api/v1/credit/requests`: crea una solicitud de crédito. */
    suspend fun createCreditRequest(req: CreditRequestCreate): CreditRequestDto =
        post("/api/v1/credit/requests", req)

    /**
     * GET `/api/v1/credit/requests/{id}/status`: estado de una solicitud de crédito.
     */
    suspend fun creditRequestStatus(id: Int): CreditRequestStatusDto =
        get("/api/v1/credit/requests/$id/status")

    /** GET `/api/v1/health`: true si el servidor responde; false si no responde o falla. */
    suspend fun health(): Boolean = try {
        get<OkResponse>("/api/v1/health").ok
    } catch (e: Exception) {
        false
    }

    /** GET `/api/v1/reports/closures`: cierres del rango (fechas `yyyy-MM-dd`; sin sucursal = todas). */
    suspend fun reportClosures(from: String?, to: String?, branchId: Int?): List<ClosureDto> =
        get("/api/v1/reports/closures" + reportQuery(from, to, branchId))

    /** POST `/api/v1/closures/{id}/validate`: marca un cierre como validado. */
    suspend fun validateClosure(id: Int): ClosureDto =
        post("/api/v1/closures/$id/validate", emptyMap<String, String>())

    /** GET `/api/v1/reports/sales-by-payment`: ventas por método de pago y moneda. */
    suspend fun salesByPaymentMethod(from: String?, to: String?, branchId: Int?): List<PaymentMethodRowDto> =
        get("/api/v1/reports/sales-by-payment" + reportQuery(from, to, branchId))

    /** GET `/api/v1/reports/sales-by-product`: ventas por producto (variante). */
    suspend fun salesByProduct(from: String?, to: String?, branchId: Int?): List<ProductRowDto> =
        get("/api/v1/reports/sales-by-product" + reportQuery(from, to, branchId))

    /** Query string of the report filters; a null filter is left out. */
    private fun reportQuery(from: String?, to: String?, branchId: Int?): String =
        listOfNotNull(from?.let { "from=$it" }, to?.let { "to=$it" }, branchId?.let { "branchId=$it" })
            .joinToString("&").let { if (it.isEmpty()) "" else "?$it" }

    /**
     * GET un archivo cacheable de `GET /api/v1/files/{path+}` con ETag condicional. 200 → bytes +
     * etag nuevo; **304 → bytes null** (usar cache); 404 → null; otro estado → [ApiException].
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
            // Bytes crudos: el caller decide si parsean como el formato esperado.
            val response = send(request, HttpResponse.BodyHandlers.ofByteArray())
            when (response.statusCode()) {
                // When the server omits the etag header, the new etag is null and later fetches
                // are unconditional.
                200 -> FileResult(bytes = response.body(), etag = response.headers().firstValue("etag").orElse(null))
                // On 304 the caller's own etag is returned, so the cache key stays the same.
                304 -> FileResult(bytes = null, etag = etag) // no cambió: usá la versión cacheada
                404 -> null                                  // no existe
                else -> throw ApiException(response.statusCode(), "file_error", "HTTP ${response.statusCode()}")
            }
        }

    // --- plumbing -----------------------------------------------------------------------------

    private suspend inline fun <reified T> get(path: String): T = request("GET", path, body = null)

    /**
     * GET que devuelve null cuando el body viene vacío o es `null` literal. Los errores HTTP propagan.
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

    /** Ejecuta la request y decodifica el body como [T]. */
    private suspend inline fun <reified T> request(method: String, path: String, body: String?): T =
        json.decodeFromString<T>(requestRaw(method, path, body))

    /**
     * Ejecuta la request en [Dispatchers.IO] (el JDK `HttpClient` es síncrono y bloquearia la
     * coroutine). Devuelve el body crudo; un estado >= 400 se traduce a [ApiException].
     */
    private suspend fun requestRaw(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // The base URL is read on every call, so a changed URL applies to the next request; path
        // is appended unencoded.
        val request = HttpRequest.newBuilder(URI.create("${baseUrl()}$path"))
            // wall-clock total por request: el connectTimeout del cliente cubre solo conectar; sin
            // esto un backend colgado (conecta pero no manda headers) espera sin cota.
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
     * Envia el request con diagnóstico: loguea método + URL + estado + duración, y un extracto del
     * BODY de la respuesta cuando es de error (4xx/5xx). Los fallos de transporte (sin red / connect
     * timeout / socket caído) se registran y se traducen a [OfflineException].
     *
     * Redaccion: el body JAMAS se loguea completo — [bodySnippet] trunca, redacta los campos
     * sensibles, y NUNCA loguea binarios. Un 5xx conserva el body casi entero (hasta
     * [MAX_SERVER_ERROR_CHARS]); el resto hasta [MAX_BODY_CHARS].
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

    /** Un body de error legible para el log: texto redactado en una sola línea y truncado, o el tamaño si son binarios. */
    private fun bodySnippet(body: Any?, limit: Int = MAX_BODY_CHARS): String = when (body) {
        // A ByteArray body is reduced to its size and never printed, so a binary response cannot
        // reach the log.
        null -> "<empty>"
        is String -> body
        is ByteArray -> "<${body.size} bytes>" // binarios jamas al log
        else -> body.toString()
    }
        // Redaccion: scrub BEFORE the truncation — a token/hash at the head of a long
        // payload must not survive a cut inside the value. Only (token|password|passwordHash)
        // keys are covered.
        .replace(TOKEN_FIELD) { "\"${it.groupValues[1]}\":\"***\"" }
        .replace(WHITESPACE, " ")
        .trim()
        .let { clean -> if (clean.length > limit) "${clean.take(limit)}…" else clean }

    /** Traduce un body de error `{"error":{code,message,requestId}}` a [ApiException]. */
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

    /** Resultado de un fetch condicional de archivo: bytes nuevos + etag (bytes null = 304, usar caché). */
    data class FileResult(val bytes: ByteArray?, val etag: String?)

    private companion object {
        /** Tope del snippet de body que va al log para errores que no son 5xx. */
        const val MAX_BODY_CHARS = 500

        /** Tope para bodies 5xx: conserva casi todo el error de servidor, pero acota un volcado descomunal. */
        const val MAX_SERVER_ERROR_CHARS = 8000

        /** Cualquier secuencia de espacios en blanco (se colapsa a un espacio en el log). */
        val WHITESPACE = Regex("\\s+")

        /** Campos sensibles (JWT/credenciales) en cualquier layout de JSON — `"token":"eyJ…"`. */
        val TOKEN_FIELD = Regex("\"(token|password|passwordHash)\"\\s*:\\s*\"[^\"]*\"")
    }
}
