package com.selrenor.pos.ui.components

import javafx.animation.KeyFrame
import javafx.animation.KeyValue
import javafx.animation.Timeline
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * Small factories for the MUI-like primitives. Using these keeps components
 * consistent with the stylesheet instead of hand-crafting inline styles in screens.
 */
object Ui {

    /** Uppercase eyebrow label (category kicker, page eyebrow). */
    fun kicker(text: String): Label =
        Label(text.uppercase()).apply { styleClass.add("kicker") }

    /** Page heading. */
    fun h3(text: String): Label = Label(text).apply { styleClass.add("h3") }

    /** Title (card header). */
    fun h4(text: String): Label = Label(text).apply { styleClass.add("h4") }

    /** Section heading. */
    fun h5(text: String): Label = Label(text).apply { styleClass.add("h5") }

    /** Muted helper text. */
    fun muted(text: String, size: String = "body2"): Label =
        Label(text).apply { styleClass.addAll("muted", size) }

    /** Primary contained button. */
    fun contained(text: String): Button =
        Button(text).apply { styleClass.add("btn-contained") }

    /** Secondary outlined button. */
    fun outlined(text: String): Button =
        Button(text).apply { styleClass.add("btn-outlined") }

    /** Text/ghost button. */
    fun textButton(text: String): Button =
        Button(text).apply { styleClass.add("btn-text") }

    /** Button with an icon-font glyph before its text; [style] picks the btn-* class. */
    fun iconButton(icon: String, text: String, style: String = "text"): Button =
        Button(text, Icons.label(icon)).apply { styleClass.add("btn-$style") }

    /** Status / category tag. */
    fun tag(text: String, variant: String = "neutral"): Label =
        Label(text.uppercase()).apply { styleClass.addAll("tag", "tag-$variant") }

    /** Thin rule, e.g. under headers or above totals. */
    fun rule(): Region = Region().apply { styleClass.add("rule-2") }

    /**
     * Page header: kicker eyebrow + title (+ optional subtitle) on the
     * left, with an optional [action] node right-aligned.
     */
    fun pageHeader(eyebrow: String, title: String, subtitle: String? = null, action: Node? = null): Node {
        val text = VBox(4.0).apply {
            children += kicker(eyebrow)
            children += h3(title)
            if (subtitle != null) children += muted(subtitle).apply {
                isWrapText = true
                // Capping the subtitle at 560 px makes long text wrap instead of widening the
                // header and squeezing the action.
                maxWidth = 560.0
            }
        }
        return HBox(16.0).apply {
            alignment = Pos.BOTTOM_LEFT
            children += text
            if (action != null) {
                // The spacer only grows because of the Hgrow hint; its unbounded max width alone
                // would not push the action to the right edge.
                children += spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
                children += action
            }
            // The margin is read only when this HBox sits inside a VBox; in other parents the 24
            // px gap below the header has no effect.
            VBox.setMargin(this, Insets(0.0, 0.0, 24.0, 0.0))
        }
    }

    /**
     * A numeric-only text field, right-aligned (money convention). Restricts
     * typed characters to digits, comma and dot; callers read [TextField.getText]
     * and convert with [wireAmount].
     */
    fun amountField(prompt: String? = null): TextField {
        val field = TextField()
        field.promptText = prompt
        // Inline style is used so right alignment applies even without a stylesheet class for it.
        field.style = "-fx-alignment: CENTER_RIGHT;"
        // The listener rewrites text it is observing, so the filter fires again with the stripped
        // value; that second pass matches and stops. Pasting "1a2,5" leaves "12,5".
        field.textProperty().addListener { _, _, new ->
            if (!new.matches(Regex("[\\d.,]*"))) field.text = new.replace(Regex("[^\\d.,]"), "")
        }
        return field
    }

    /** Normalises a field's text for the Wire (comma → dot, trimmed, blank → "0"). */
    fun wireAmount(raw: String): String =
        raw.trim().replace(",", ".").ifBlank { "0" }

    /** A horizontal spacer. */
    fun spacer(): Region = Region().apply { maxWidth = Double.MAX_VALUE }

    /** Plays a short left–right shake, as an input "error" jitter. */
    fun shake(node: Node) {
        // Keyframes run 0 → -6 → 6 → 0 px over 300 ms, so the node always ends at translateX 0;
        // starting a second shake mid-play restarts from 0 rather than stacking offsets.
        Timeline(
            KeyFrame(Duration.ZERO, KeyValue(node.translateXProperty(), 0.0)),
            KeyFrame(Duration.millis(75.0), KeyValue(node.translateXProperty(), -6.0)),
            KeyFrame(Duration.millis(225.0), KeyValue(node.translateXProperty(), 6.0)),
            KeyFrame(Duration.millis(300.0), KeyValue(node.translateXProperty(), 0.0)),
        ).play()
    }
}
