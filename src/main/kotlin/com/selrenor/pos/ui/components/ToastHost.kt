package com.selrenor.pos.ui.components

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.util.Duration

/**
 * Anchors a single transient message to the bottom-centre of [root].
 * Showing a new message replaces the previous one instead of stacking them; the
 * toast removes itself after 2.4 seconds.
 */
class ToastHost(private val root: StackPane) {

    private var current: Node? = null

    fun show(message: String) {
        // Only one toast shows at a time; the previous one is removed rather than stacked.
        current?.let { root.children.remove(it) }
        val toast = StackPane(Label(message).apply { styleClass.add("toast") }).apply {
            // Clicks pass through the full-size overlay to the content underneath.
            isPickOnBounds = false
            StackPane.setAlignment(children[0], Pos.BOTTOM_CENTER)
            children[0].translateY = -24.0
        }
        current = toast
        root.children += toast

        Timeline(KeyFrame(Duration.millis(2400.0) /* hold */, {
            root.children.remove(toast)
            // An older timer must not clear the reference to a newer toast that replaced it.
            if (current === toast) current = null
        })).play()
    }
}
