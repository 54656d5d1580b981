package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.sync.SyncService
import com.selrenor.pos.theme.Fonts
import com.selrenor.pos.theme.Theme
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.ToastHost
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.login.LoginScreen
import com.selrenor.pos.ui.shell.AppShell
import com.selrenor.pos.update.BuildInfo
import com.selrenor.pos.update.Updater
import com.selrenor.pos.ui.components.UpdateDialog
import javafx.application.Application
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

/**
 * Application root.
 *
 * Owns the single scene and the cross-screen plumbing: toasts, modals, the
 * offline flag and the node swap helper used for screen navigation. Screens (login,
 * app shell) are instantiated with a reference to this App and navigate via
 * [showLogin], [showShell] and [logout].
 */
class App : Application() {

    /** Shared API client; base URL resolved live from the saved server config. */
    val api = ApiClient { ConfigStore.serverUrl }

    /** UI-thread coroutine scope for async screen work. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)

    /** True while the backend / internet is unavailable (drives the offline banner). */
    val offline = SimpleBooleanProperty(false)

    private val root = StackPane()
    lateinit var scene: Scene
        private set
    lateinit var toast: ToastHost
        private set
    lateinit var modal: ModalHost
        private set

    override fun start(stage: Stage) {
        Fonts.load()

        // Sizes the scene to the primary screen's usable area, which excludes taskbars.
        val bounds = Screen.getPrimary().visualBounds
        scene = Scene(root, bounds.width, bounds.height)
        Theme.apply(scene, ConfigStore.darkTheme)
        // Created after the scene exists so both hosts attach to the same root used for
        // navigation.
        toast = ToastHost(root)
        modal = ModalHost(root)

        stage.title = "${I.get("app.title")} · v${BuildInfo.version}"
        stage.minWidth = 960.0
        stage.minHeight = 640.0
        stage.scene = scene

        restoreOrLogin()
        stage.show()
    }

    override fun stop() {
        // Cancels every pending sync, update check and session restore when the app closes.
        scope.cancel()
    }

    /** Swap the root content node (used for screen navigation). */
    private fun setContent(node: Parent) {
        // Keeps the content node at index 0, under the toast and modal layers that ToastHost and
        // ModalHost add to the same root later in start.
        if (root.children.isEmpty()) root.children.add(node) else root.children[0] = node
    }

    /** Drop the session and return to the login screen. */
    fun showLogin() {
        // Clears both the in-memory and the persisted session, so the next launch's restoreOrLogin
        // finds nothing and goes straight to the sign-in form.
        SessionStore.clear()
        SessionStore.clearPersisted()
        api.token = null
        setContent(LoginScreen(this).view())
    }

    /**
     * Restore a persisted cashier session on startup.
     *
     * A stored token is re-validated against the server. Any failure other
     * than lost connectivity falls back to the login screen. A *network*
     * failure is treated differently: the stored session is kept and the app
     * opens offline so a cashier can still work without a connection. With no
     * stored session at all the sign-in form is shown directly.
     */
    private fun restoreOrLogin() {
        val stored = SessionStore.restore()
        if (stored == null) {
            showLogin()
            return
        }
        // The token must be set before api.session() so that request is sent with the stored
        // credentials.
        api.token = stored.token
        setContent(restoringView())
        scope.launch {
            try {
                // Throws OfflineException only when the server can't be reached; any other failure
                // counts as a rejected token and ends in showLogin, so the order of the catch
                // clauses below matters.
                val session = api.session()
                SessionStore.session = session
                SessionStore.persistSession(session)
                // runSync launches its own coroutine and returns at once, so the shell appears
                // without waiting for the sync, and a sync failure cannot fall into the catch
                // clauses here.
                runSync() // fire & forget — pull fresh reference data
                showShell()
            } catch (e: OfflineException) {
                // No connectivity — trust the stored session and carry on offline.
                SessionStore.session = stored.session
                // Set before showShell so the shell opens with the offline banner already showing;
                // a later runSync will reset the flag from its result.
                offline.set(true)
                showShell()
            } catch (e: CancellationException) {
                // Closing the app cancels the check; the session stays for the next start.
                throw e
            } catch (e: Exception) {
                // Session could not be validated (e.g. token rejected).
                showLogin()
            }
        }
    }

    /** Lightweight placeholder shown while a persisted session is re-validated. */
    private fun restoringView(): Parent {
        return VBox(10.0).apply {
            alignment = Pos.CENTER
            children += Ui.h3(I.get("brand"))
            children += Ui.muted(I.get("session.restoring"))
        }
    }

    /** Show the main POS shell and run the once-per-launch update check. */
    fun showShell() {
        setContent(AppShell(this).view())
        // The flag is only set, never reset, so logging out and back in within one launch skips
        // the automatic check; checkForUpdates(manual = true) still works.
        if (!updateChecked) {
            updateChecked = true
            checkForUpdates()
        }
    }

    /** Guards the once-per-launch automatic update check. */
    private var updateChecked = false

    /**
     * Checks for a newer version and, if one exists, shows the update dialog.
     *
     * Automatic checks stay silent for a version the user chose to skip;
     * manual checks always show an available update and show a toast when
     * the app is up to date.
     */
    fun checkForUpdates(manual: Boolean = false) {
        scope.launch {
            val update = Updater.checkForUpdate()
            if (update == null) {
                if (manual) toast.show(I.get("update.none"))
                return@launch
            }
            // An automatic check stays silent only for exactly the skipped version; any other
            // newer version still opens the dialog.
            if (!manual && ConfigStore.updateSkippedVersion == update.manifest.version) {
                return@launch // Skipped version: only a manual check shows it again
            }
            UpdateDialog.show(this@App, update)
        }
    }

    /** Clear the session + invalidate the server token, then return to login. */
    fun logout() {
        scope.launch {
            // A failed server logout is ignored, so the local session is still cleared and the
            // login screen shown even when offline.
            runCatching { api.logout() }
            showLogin()
        }
    }

    /**
     * Full catalog/policy refresh in the background.
     *
     * Updates the offline flag from the result and, if [notify] is set,
     * reports the outcome in a toast.
     */
    fun runSync(notify: Boolean = false) {
        scope.launch {
            val result = SyncService.fullSync(api)
            offline.set(!result.online)
            if (notify) {
                toast.show(
                    if (result.online) I.get("sync.done") else I.get("offline.banner")
                )
            }
        }
    }
}
