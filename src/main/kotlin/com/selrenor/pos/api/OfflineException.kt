/*
 * Wraps an IOException as the cause under a fixed Spanish no-connection message.
 */
package com.selrenor.pos.api

import java.io.IOException

class OfflineException(cause: IOException) : Exception("Sin conexión con el servidor", cause)
