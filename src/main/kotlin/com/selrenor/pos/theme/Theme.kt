/*
 * Sets a scene's stylesheets to a base sheet plus a light or dark sheet, and flips the dark flag
 * stored in ConfigStore.
 */
package com.selrenor.pos.theme

import com.selrenor.pos.cache.ConfigStore

import javafx.scene.Scene

object Theme {
    private fun css(name: String) =
        requireNotNull(Theme::class.java.getResource("/css/$name.css")).toExternalForm()

    fun apply(scene: Scene, dark: Boolean) {
        // setAll replaces every earlier sheet, so repeated toggles never stack both themes.
        scene.stylesheets.setAll(css("base"), css(if (dark) "dark" else "light"))
    }

    /** Toggles the persisted theme; returns the new dark flag. */
    fun toggle(scene: Scene): Boolean {
        val dark = !ConfigStore.darkTheme
        ConfigStore.darkTheme = dark
        apply(scene, dark)
        return dark
    }
}
