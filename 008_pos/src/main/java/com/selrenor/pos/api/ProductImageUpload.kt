/*
 * Posts a product photo's raw bytes on the IO dispatcher and returns the image path decoded from
 * the JSON reply, using the client's base URL, token, send and error mapping.
 */
package com.selrenor.pos.api

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /api/v1/catalog/products/image?sku=... — uploads the raw image bytes of a product photo and returns the stored image path. */
suspend fun ApiClient.uploadProductImage(
    sku: String,
    contentType: String,
    bytes: ByteArray,
): String = withContext(Dispatchers.IO) {
    // Encoding keeps spaces or & in a SKU inside the sku value.
    val qs = URLEncoder.encode(sku, StandardCharsets.UTF_8)
    val url = "${baseUrl()}/api/v1/catalog/products/image?sku=$qs"
    val builder = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .timeout(Duration.ofSeconds(30))
        .header("Content-Type", contentType)
    // When token is null, the request is sent without an Authorization header.
    token?.let { builder.header("Authorization", "Bearer $it") }
    val req = builder.POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build()
    val resp = send(req, HttpResponse.BodyHandlers.ofString())
    // Any status of 400 or above throws the exception from toApiException, so the body is never
    // decoded.
    if (resp.statusCode() >= 400) throw toApiException(resp)
    json.decodeFromString(ImageUploadResponse.serializer(), resp.body()).imagePath
}
