package com.selrenor.pos.api

/** One file part of a multipart upload: the file name sent, its bytes and their content type. */
class ProductImageUpload(val name: String, val bytes: ByteArray, val contentType: String)
