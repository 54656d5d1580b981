package com.selrenor.pos.cache

/** The local cache could not be brought to the current schema; the message is shown to the user. */
class SchemaException(message: String, cause: Throwable? = null) : Exception(message, cause)
