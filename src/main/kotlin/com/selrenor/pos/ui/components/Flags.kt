package com.selrenor.pos.ui.components

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView

/**
 * Emoji flags are rendered as images: resource /flags/<code>.png,
 * with the ISO code in lower case. An emoji without a PNG (or one that is not a flag)
 * falls back to a plain Label as is.
 */
object Flags {

    private val cache = mutableMapOf<String, Image?>()

    private fun isoCode(emoji: String): String? {
        val cps = emoji.trim().codePoints().toArray()
        // Only a pair of regional indicator symbols counts as a flag. For example, 0x1F1EA and
        // 0x1F1F8 give 4 and 18 past 0x1F1E6, so the code is "es".
        if (cps.size != 2 || cps.any { it !in 0x1F1E6..0x1F1FF }) return null
        return cps.map { ('a' + (it - 0x1F1E6)) }.joinToString("")
    }

    /** View of a flag: the PNG if there is one; otherwise a Label with the emoji as is. */
    fun view(emoji: String, width: Double = 20.0): Node {
        val code = isoCode(emoji)
        if (code != null) {
            // Each loaded image is kept per code and shared by every ImageView built from it.
            val img = cache.getOrPut(code) {
                Flags::class.java.getResourceAsStream("/flags/$code.png")?.use { Image(it) }
            }
            if (img != null) {
                return ImageView(img).apply {
                    // Only the width is fixed; the height follows the image's aspect ratio.
                    fitWidth = width
                    isPreserveRatio = true
                    isSmooth = true
                }
            }
        }
        return Label(emoji)
    }
}
