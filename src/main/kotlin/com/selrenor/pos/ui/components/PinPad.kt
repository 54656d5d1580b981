/*
 * Collects a four-digit PIN from a 3x4 grid of touch keys and passes it to the submit callback.
 * Every key goes through press, which edits the private pin string, and refreshDots then fills the
 * first pin.length dots. On the fourth digit the buffer is emptied before the callback runs, so a
 * rejected PIN leaves a blank pad ready for another try. The error property shows or hides a label
 * below the keys.
 */
package com.selrenor.pos.ui.components

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Touch numpad for entering a 4-digit PIN. Four dots echo the digits entered;
 * on the fourth digit it hands the PIN to [onSubmit]. An error can be shown
 * below the keys via [error].
 */
class PinPad(private val onSubmit: (String) -> Unit) : VBox(16.0) {

    /**
     * Placed row by row in three columns, so "C" (index 9) lands at column 0, row 3 and "⌫" at
     * column 2, row 3.
     */
    private val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "⌫")
    private var pin = ""

    private val dots: List<Region> = List(4) { dot() }
    private val errorLabel = Label().apply {
        styleClass.addAll("body2", "bold")
        style = "-fx-text-fill: -accent;"
        isVisible = false
        isManaged = false
    }

    /**
     * Reads null whenever the label is hidden, whatever text it still holds.
     */
    var error: String?
        get() = if (errorLabel.isVisible) errorLabel.text else null
        set(value) {
            errorLabel.text = value.orEmpty()
            errorLabel.isVisible = value != null
            // Unmanaged while null, so the hidden label takes no layout space.
            errorLabel.isManaged = value != null
        }

    init {
        alignment = Pos.CENTER
        children += HBox(12.0).apply {
            alignment = Pos.CENTER
            children.addAll(dots)
        }
        children += GridPane().apply {
            hgap = 8.0
            vgap = 8.0
            keys.forEachIndexed { i, key -> add(keyButton(key), i % 3, i / 3) }
        }
        children += errorLabel
    }

    private fun dot(): Region = Region().apply {
        setMinSize(12.0, 12.0)
        setMaxSize(12.0, 12.0)
        style = dotStyle(filled = false)
    }

    private fun dotStyle(filled: Boolean): String =
        "-fx-border-color: -text-color; -fx-border-width: 2;" +
            if (filled) " -fx-background-color: -accent;" else ""

    private fun keyButton(key: String): Button = Button(key).apply {
        styleClass.setAll("pin-key")
        setMinSize(64.0, 56.0)
        setMaxSize(64.0, 56.0)
        isFocusTraversable = false
        setOnAction { press(key) }
    }

    /** Empties the entered digits, as the C key does. */
    fun clear() = press("C")

    private fun press(key: String) {
        when (key) {
            "C" -> pin = ""
            "⌫" -> pin = pin.dropLast(1)
            else -> {
                // A pin of four digits is submitted and cleared at once, so between presses the
                // buffer holds at most three.
                pin = (pin + key).take(4)
                if (pin.length == 4) {
                    // The copy lets the buffer and dots reset before onSubmit runs, so a callback
                    // sees the full PIN but an empty pad.
                    val complete = pin
                    pin = ""
                    refreshDots()
                    onSubmit(complete)
                    return
                }
            }
        }
        refreshDots()
    }

    private fun refreshDots() {
        // With pin "12", dots 0 and 1 are filled and dots 2 and 3 stay hollow.
        dots.forEachIndexed { i, d -> d.style = dotStyle(filled = i < pin.length) }
    }
}
