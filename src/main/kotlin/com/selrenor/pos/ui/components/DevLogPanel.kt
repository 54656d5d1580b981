package com.selrenor.pos.ui.components

import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Log panel: shows live what [Log] publishes.
 *
 * Starts with the backlog gathered in [Log.recent] and subscribes to the live feed while it is open;
 * on closing it unsubscribes. The text area follows the end only if the operator was already at the
 * bottom, so scrolling up to read is not snatched away.
 */
class DevLogPanel(private val onClose: () -> Unit) {

    private val output = TextArea().apply {
        isEditable = false
        isWrapText = false
        styleClass += "dev-log-output"
        VBox.setVgrow(this, Priority.ALWAYS)
    }

    /**
     * Lines arrive on whichever thread logged them, so they are passed to the JavaFX thread before
     * the TextArea is changed.
     */
    private val listener: (String) -> Unit = { line -> Platform.runLater { append(line) } }

    val view: Region = VBox().apply {
        styleClass += "dev-log-panel"
        minHeight = 120.0
        children += header()
        children += output
    }

    private fun header(): Region = HBox(12.0).apply {
        styleClass += "dev-log-header"
        alignment = Pos.CENTER_LEFT
        padding = Insets(8.0, 12.0, 8.0, 16.0)
        children += Label(I.get("dev.logs.title")).apply { styleClass += "xbold" }
        children += Ui.spacer().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        children += Ui.textButton("✕").apply {
            styleClass += "dev-log-close"
            accessibleText = I.get("dev.logs.close")
            tooltip = Tooltip(I.get("dev.logs.close"))
            setOnAction { onClose() }
        }
    }

    /** Loads the backlog and starts receiving live lines. */
    fun attach() {
        // The backlog is read before subscribing, so a line logged between these two calls can be
        // missed, but it is never shown twice.
        val backlog = Log.recent()
        output.text = backlog.joinToString("\n")
        scrollToEnd()
        Log.addListener(listener)
    }

    fun detach() {
        Log.removeListener(listener)
    }

    private fun append(line: String) {
        // The position is checked before appending; once the text grows, the old bottom would no
        // longer count as the bottom.
        val followingTail = isAtBottom()
        // No newline is added when the area is empty, so the first line does not start with a
        // blank line.
        if (output.text.isEmpty()) output.appendText(line) else output.appendText("\n$line")
        if (followingTail) scrollToEnd()
    }

    private fun isAtBottom(): Boolean =
        output.scrollTop >= output.totalHeightEstimate() - output.height - 1.0

    private fun scrollToEnd() {
        output.positionCaret(output.text.length)
        // Double.MAX_VALUE is used so the view lands at the very end whatever the content height
        // is.
        output.scrollTop = Double.MAX_VALUE
    }
}

/**
 * Total content height of a [TextArea]. JavaFX does not expose it directly, so it is read from the
 * inner `.content` node; when that is not available (before the first layout pass) it falls back to
 * the visible height.
 */
private fun TextArea.totalHeightEstimate(): Double =
    lookup(".content")?.boundsInLocal?.height ?: height
