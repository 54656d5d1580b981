package com.selrenor.pos.api

import java.io.ByteArrayOutputStream

/**
 * Builds a `multipart/form-data` body in memory. The [boundary] must match the one named in the
 * request's Content-Type header.
 */
class MultipartUtility(private val boundary: String) {
    private val out = ByteArrayOutputStream()

    /** Adds a file part named [field]. */
    fun addFilePart(field: String, file: ProductImageUpload) {
        // Each part opens with "--" and the boundary, and its headers end with an empty line (CRLF
        // CRLF), so the file bytes start right after it and are written unencoded.
        val head = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"$field\"; filename=\"${file.name}\"\r\n" +
            "Content-Type: ${file.contentType}\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(file.bytes)
        // This CRLF ends the part's content; the next delimiter or the closing one in build()
        // follows it directly.
        out.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    /** The whole body, closed with the final boundary. */
    fun build(): ByteArray {
        // Each call appends another closing delimiter, so build() is called once, after the last
        // part.
        out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        return out.toByteArray()
    }
}
