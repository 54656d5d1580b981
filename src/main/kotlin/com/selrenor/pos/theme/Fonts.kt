/*
 * Registers bundled fonts with JavaFX from classpath resources: five Archivo weights first, then
 * the icon font.
 */
package com.selrenor.pos.theme

import javafx.scene.text.Font

/**
 * Loads the bundled Archivo weights and the Material Icons font.
 */
object Fonts {
    private val FILES = listOf("Regular", "Medium", "SemiBold", "Bold", "ExtraBold")

    fun load() {
        for (w in FILES) load("/fonts/Archivo-$w.ttf")
        load("/fonts/MaterialIcons-Regular.ttf")
    }

    private fun load(path: String) {
        val loaded = Fonts::class.java.getResourceAsStream(path)
            ?.use { Font.loadFont(it, 15.0) }
        // A missing resource or a font JavaFX cannot load both end here, with a warning rather
        // than a failure.
        if (loaded == null) System.err.println("Missing bundled font: $path")
    }
}
