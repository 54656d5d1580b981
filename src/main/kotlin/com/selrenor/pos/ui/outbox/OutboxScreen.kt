/*
 * Builds a JavaFX page that lists recent outbox rows under a summary of pending and failed counts,
 * and gives each failed row retry and discard buttons. view() calls reload() and then puts a
 * header, the summary label and the list box into a scrolling page. reload() reads Outbox.recent()
 * again and replaces the list's children. The sync and retry buttons launch a coroutine on
 * app.scope that waits for drainOutbox() to finish and then reloads; discard removes the row and
 * reloads at once.
 */
package com.selrenor.pos.ui.outbox

import com.selrenor.pos.App
import com.selrenor.pos.cache.Outbox
import com.selrenor.pos.cache.OutboxRow
import com.selrenor.pos.cache.OutboxStatus
import com.selrenor.pos.i18n.I
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/** The outbox: a visible queue of unsynced work. */
class OutboxScreen(private val app: App) {

    /**
     * Shows day/month and hours:minutes in the system time zone; formatTime applies it to each
     * row's creation time.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("dd/MM HH:mm")
    /**
     * The same listBox and summary nodes are refilled by each reload, so the nodes that view()
     * placed in the page stay current without rebuilding the page.
     */
    private val listBox = VBox(8.0)
    private val summary = Ui.muted("", "body2")

    fun view(): Parent {
        // Runs before the nodes are added, so the page shows data on its first render.
        reload()
        val page = VBox(20.0).apply { maxWidth = 820.0 }
        page.children += Ui.pageHeader(
            eyebrow = I.get("outbox.eyebrow"),
            title = I.get("outbox.title"),
            subtitle = I.get("outbox.subtitle"),
            action = Ui.iconButton(Icons.SYNC, I.get("outbox.sync"), "contained").apply {
                // join() makes reload wait for the drain, so the list shows rows as the drain left
                // them.
                setOnAction { app.scope.launch { app.drainOutbox().join(); reload() } }
            },
        )
        page.children += summary
        page.children += listBox
        return ScrollPane(page).apply { isFitToWidth = true }
    }

    private fun reload() {
        val rows = Outbox.recent()
        // Only rows returned by recent() are counted, and SENT rows are listed but not counted:
        // three pending and one failed give a summary of 3 and 1.
        val pending = rows.count { it.status == OutboxStatus.PENDING }
        val failed = rows.count { it.status == OutboxStatus.FAILED }
        summary.text = I.get("outbox.summary", pending, failed)
        // setAll replaces the children instead of adding to them, so repeated reloads never
        // duplicate entries.
        if (rows.isEmpty()) {
            listBox.children.setAll(Ui.muted(I.get("outbox.empty"), "body2").apply { padding = Insets(24.0) })
        } else {
            listBox.children.setAll(rows.map { row(it) })
        }
    }

    private fun row(row: OutboxRow): Node {
        val info = VBox(2.0).apply { HBox.setHgrow(this, Priority.ALWAYS) }
        info.children += HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT
            children += Label("${entityLabel(row.entityName)} · ${actionLabel(row.action)}").apply {
                styleClass += "xbold"
            }
            children += statusTag(row.status)
        }
        // Time, then '#' and the id, then the remote id only when it is non-null, then the attempt
        // count only when it is above zero.
        val detail = buildString {
            append(formatTime(row.createdAt))
            append(" · #").append(row.id)
            row.remoteId?.let { append(" · ").append(I.get("outbox.remote", it)) }
            if (row.attempts > 0) append(" · ").append(I.get("outbox.attempts", row.attempts))
        }
        info.children += Ui.muted(detail, "caption")
        if (row.status == OutboxStatus.FAILED && !row.lastError.isNullOrBlank()) {
            info.children += Ui.muted(row.lastError, "caption").apply {
                isWrapText = true
                maxWidth = 520.0
            }
        }

        val line = HBox(12.0).apply {
            styleClass += "bordered"
            padding = Insets(10.0, 12.0, 10.0, 12.0)
            alignment = Pos.CENTER_LEFT
            children += info
        }
        // Only failed rows get buttons; pending and sent rows are read-only.
        if (row.status == OutboxStatus.FAILED) {
            line.children += Ui.outlined(I.get("outbox.retry")).apply {
                graphic = Icons.label(Icons.REFRESH, 16.0)
                // Outbox.retry runs before the drain starts, and the list reloads after the drain
                // ends.
                setOnAction { Outbox.retry(row.id); app.scope.launch { app.drainOutbox().join(); reload() } }
            }
            line.children += Ui.textButton(I.get("outbox.discard")).apply {
                graphic = Icons.label(Icons.DELETE, 16.0)
                // Discard starts no drain.
                setOnAction { Outbox.remove(row.id); reload() }
            }
        }
        return line
    }

    /**
     * The when covers exactly the three statuses, so a new status needs a branch here.
     */
    private fun statusTag(status: OutboxStatus): Label = when (status) {
        OutboxStatus.PENDING -> Ui.tag(I.get("outbox.status.pending"), "outline")
        OutboxStatus.FAILED -> Ui.tag(I.get("outbox.status.failed"), "accent")
        OutboxStatus.SENT -> Ui.tag(I.get("outbox.status.sent"), "neutral")
    }

    /** Translated, human name for an outbox entity. */
    private fun entityLabel(entityName: String): String = I.get("outbox.entity.$entityName")

    /** Translated, human name for an outbox action. */
    private fun actionLabel(action: String): String = I.get("outbox.action.$action")

    /**
     * Expects an ISO-8601 instant; a string that fails to parse is shown as it is instead of
     * throwing.
     */
    private fun formatTime(iso: String): String = runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(timeFormat)
    }.getOrElse { iso }
}
