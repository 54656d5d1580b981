/*
 * Runs an update install from a modal, posting download progress to the JavaFX thread and, on any
 * failure, closing the modal and reporting through a toast.
 */
package com.selrenor.pos.ui.components

import com.selrenor.pos.App
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.update.AvailableUpdate
import com.selrenor.pos.update.ChecksumMismatchException
import com.selrenor.pos.update.Updater

import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar

/** Download + launch an available update, then exit so the installer can take over. */
private suspend fun installUpdate(
    update: AvailableUpdate,
    status: Label,
    handle: ModalHost.Handle,
    app: App,
    progress: ProgressBar,
) {
    try {
        // Each fraction is set through runLater, so the progress bar is always updated on the
        // JavaFX thread.
        val file = Updater.download(update) { fraction ->
            Platform.runLater { progress.progress = fraction }
        }
        status.text = I.get("update.ready")
        ConfigStore.remove("updateSkippedVersion")
        Updater.launchInstaller(file)
        // Reached only if launchInstaller returns; if it throws, the app stays open.
        Platform.exit()
    } catch (e: ChecksumMismatchException) {
        // This branch is caught ahead of the general one so a checksum failure gets its own toast.
        Log.error("update", "show failed", e)
        handle.close()
        app.toast.show(I.get("update.checksum.failed"))
    } catch (e: Exception) {
        Log.error("update", "show failed", e)
        handle.close()
        app.toast.show(I.get("update.failed"))
    }
}
