/*
 * Stores one printer choice per PrintType as JSON in ConfigStore under the type's config key; load
 * returns null when nothing is stored or the stored text cannot be decoded.
 */
package com.selrenor.pos.printing

import com.selrenor.pos.cache.ConfigStore
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PrinterBinding(
    val printerName: String,
    val driver: PrintDriver,
    val paperWidthMm: Int = 80,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun load(type: PrintType): PrinterBinding? {
            val raw = ConfigStore.get(type.configKey) ?: return null
            // Unknown JSON keys are ignored, but malformed text or a missing required field gives
            // null instead of throwing.
            return runCatching { json.decodeFromString(serializer(), raw) }.getOrNull()
        }

        fun save(type: PrintType, binding: PrinterBinding) {
            ConfigStore.set(type.configKey, json.encodeToString(serializer(), binding))
        }
    }
}
