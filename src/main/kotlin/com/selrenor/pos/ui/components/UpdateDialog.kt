/*
 * Shows the update-available modal for one AvailableUpdate, with the installer size and the
 * offered and running versions. "Later" stores the offered version through ConfigStore and closes
 * the modal. "Apply now" locks both buttons and reveals a progress bar. In a coroutine on the app
 * scope it then downloads through Updater, clears the skip marker, launches the installer and
 * exits JavaFX. A checksum mismatch and any other exception each close the modal and show their
 * own toast.
 */
package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.update.AvailableUpdate
import com.selrenor.pos.update.BuildInfo
import com.selrenor.pos.update.ChecksumMismatchException
import com.selrenor.pos.update.Updater
import javafx.application.Platform
import javafx.scene.control.ProgressBar
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

/**
 * "A new version is available" modal.
 *
 * "Later" records the offered version as skipped and closes the dialog.
 *
 * "Apply now" downloads the installer, launches it, then quits the desktop.
 * On a checksum mismatch or any other failure the dialog closes and a toast
 * is shown.
 */
object UpdateDialog {
    /**
     * Truncates to whole mebibytes: 5_242_880 gives "5 MB" and 1_500_000 gives "1 MB". Zero or a
     * negative size shows a dash instead.
     */
    private fun megabytes(bytes: Long): String =
        if (bytes <= 0) "—" else "${(bytes / 1_048_576.0).toInt()} MB"

    fun show(app: App, update: AvailableUpdate) {
        val manifest = update.manifest

        val status = Ui.muted(I.get("update.size", megabytes(manifest.sizeBytes)))
        val progress = ProgressBar(0.0).apply {
            maxWidth = Double.MAX_VALUE
            isVisible = false
            // An unmanaged, hidden bar takes no layout space until a download starts.
            isManaged = false
        }
        val body = VBox(
            10.0,
            Ui.muted(I.get("update.available.body", manifest.version, BuildInfo.version)),
            status,
            progress,
        )

        val later = Ui.textButton(I.get("update.later"))
        val now = Ui.contained(I.get("update.now"))
        val handle = app.modal.show(I.get("update.available.title"), body, listOf(later, now))

        later.setOnAction {
            ConfigStore.updateSkippedVersion = manifest.version
            handle.close()
        }

        now.setOnAction {
            // With both buttons disabled, the user can't start a second download or skip the
            // update while one is running.
            later.isDisable = true
            now.isDisable = true
            progress.isVisible = true
            progress.isManaged = true
            status.text = I.get("update.downloading")

            app.scope.launch {
                try {
                    val installer = Updater.download(update) { fraction ->
                        Platform.runLater { progress.progress = fraction }
                    }
                    status.text = I.get("update.ready")
                    // Clears any skip record, since the process exits right after the installer is
                    // launched.
                    ConfigStore.remove(ConfigStore.UPDATE_SKIPPED)
                    Updater.launchInstaller(installer)
                    Platform.exit()
                } catch (error: ChecksumMismatchException) {
                    Log.error("update", "show failed", error)
                    handle.close()
                    app.toast.show(I.get("update.checksum.failed"))
                } catch (error: Exception) {
                    Log.error("update", "show failed", error)
                    handle.close()
                    app.toast.show(I.get("update.failed"))
                }
            }
        }
    }
}
