/*
 * Fetches an image through ImageCache with the screen's API client and puts a stretched 48-pixel
 * square, desaturated view of it into a row's thumbnail pane.
 */
package com.selrenor.pos.ui.productos

import com.selrenor.pos.cache.ImageCache

import javafx.scene.effect.ColorAdjust
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

// Loads the product thumbnail in greyscale.
private suspend fun loadProductRowThumb(
    screen: ProductosScreen,
    path: String,
    thumb: StackPane,
) {
    val api = screen.app.api
    // On a null load the pane keeps its current children.
    val img = ImageCache.load(api, path) ?: return
    val iv = ImageView(img).apply {
        fitWidth = 48.0
        fitHeight = 48.0
        isPreserveRatio = false
        setEffect(ColorAdjust(0.0, -1.0, 0.0, 0.08))
    }
    thumb.children.setAll(iv)
}
