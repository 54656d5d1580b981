package com.selrenor.pos.ui.components

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Custom modal over a StackPane: semi-transparent scrim + centred panel with
 * buttons on the right, closed with Escape or a click on the scrim.
 */
class ModalHost(private val root: StackPane) {

    /**
     * close only removes the layer. Calling it twice does nothing more, since removing a missing
     * child is a no-op.
     */
    class Handle(private val closer: () -> Unit) {
        fun close() = closer()
    }

    fun show(
        title: String,
        content: Node,
        actions: List<Button> = emptyList(),
        maxWidth: Double = 444.0,
        onClose: (() -> Unit)? = null,
    ): Handle {
        val panel = VBox(16.0).apply {
            styleClass.add("dialog-panel")
            this.maxWidth = maxWidth
            // USE_PREF_SIZE stops the StackPane from stretching the panel to the full height.
            maxHeight = Region.USE_PREF_SIZE
            padding = Insets(20.0)
            children += Label(title).apply {
                style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 20px; -fx-text-fill: -text-color;"
                isWrapText = true
            }
            // Content that does not fit grows with a scroll bar up to a cap instead of
            // overflowing the screen.
            children += ScrollPane(content).apply {
                isFitToWidth = true
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                // Past 520 px the content scrolls instead of growing the panel further.
                maxHeight = 520.0
                VBox.setVgrow(this, Priority.SOMETIMES)
            }
            if (actions.isNotEmpty()) {
                children += HBox(12.0).apply {
                    alignment = Pos.CENTER_RIGHT
                    children += actions
                }
            }
        }
        // The StackPane stretches the scrim over the whole layer, so it catches clicks meant for
        // whatever is underneath. Clicks on the panel never reach it.
        val scrim = Region().apply { style = "-fx-background-color: rgba(0,0,0,0.5);" }
        val layer = StackPane(scrim, panel).apply { alignment = Pos.CENTER }

        val handle = Handle {
            root.children.remove(layer)
        }
        // onClose is only called when closing with the scrim or with Escape, not when
        // closing through the Handle.
        scrim.setOnMouseClicked {
            handle.close()
            onClose?.invoke()
        }
        // The key handler sits on the layer, so Escape works only while focus is inside this
        // modal.
        layer.setOnKeyPressed {
            if (it.code == KeyCode.ESCAPE) {
                handle.close()
                onClose?.invoke()
            }
        }

        // Adding the layer last stacks it above every existing child, including earlier modals.
        root.children += layer
        panel.requestFocus()   // Escape needs focus inside the scene
        return handle
    }
}
