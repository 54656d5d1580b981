package com.selrenor.pos.ui.productos

import com.selrenor.pos.cache.ImageCache

import javafx.scene.image.Image
import javafx.scene.layout.StackPane

// Loads the product image and shows it in the editor's preview.
private suspend fun loadOpenEditorPreview(
    screen: ProductosScreen,
    path: String,
    preview: StackPane,
    showPreview: (StackPane, Image) -> Unit,
) {
    val api = screen.app.api
    // If the image can't be loaded, the preview is left untouched and showPreview is never called.
    val img = ImageCache.load(api, path) ?: return
    showPreview(preview, img)
}
