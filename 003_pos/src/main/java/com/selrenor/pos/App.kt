/*
 * Hosts the JavaFX window and decides what fills it: the login form, a splash with a sync progress
 * bar, or the main shell. Every screen swap goes through setContent, which swaps the first child
 * of one root StackPane; that same root is also given to the toast and modal hosts. Session
 * restore, sync, logout and update checks run as coroutines on one scope bound to the JavaFX
 * thread, so they can touch UI directly. The offline flag is written by the restore fallback and
 * by every full sync.
 */
package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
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
import com.selrenor.pos.update.UpdateChecker

import javafx.application.Application
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.ProgressBar
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.javafx.JavaFx

/**
 * Desktop composition root (a JavaFX Application). Boot order:
 * theme → first screen (login or session restore) → first catalog sync → shell.
 */
class App : Application() {

    // The server URL is read fresh on every call.
    val api = ApiClient { ConfigStore.serverUrl }
    /**
     * Dispatchers.JavaFx runs each launched block on the FX application thread, and SupervisorJob
     * keeps one failed job from cancelling its siblings.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    /**
     * Starts false; syncNow overwrites it after every sync, and restore sets it true when the
     * server is unreachable.
     */
    val offline = SimpleBooleanProperty(false)

    lateinit var scene: Scene
        private set
    /**
     * Content always sits at index 0; see setContent.
     */
    private val root = StackPane()
    lateinit var toast: ToastHost
        private set
    lateinit var modal: ModalHost
        private set

    override fun start(stage: Stage) {
        Log.init()
        Log.info(
            "boot",
            "SelreNor v${BuildInfo.version} (${BuildInfo.shortCommit}) — " +
                "server ${ConfigStore.serverUrl}, data ${AppPaths.dataDir}, log ${Log.logFile}",
        )
        Fonts.load()
        val bounds = Screen.getPrimary().visualBounds
        // Sized to the primary screen's usable area rather than its full bounds.
        scene = Scene(root, bounds.width, bounds.height)
        Theme.apply(scene, ConfigStore.darkTheme)
        // These lateinit hosts must exist before restoreOrLogin, whose coroutines and the later
        // update check use them.
        toast = ToastHost(root)
        modal = ModalHost(root)

        stage.title = "${I.get("app.title")} · v${BuildInfo.version}"
        stage.minWidth = 960.0
        stage.minHeight = 640.0
        stage.scene = scene
        // Content is set before show(), so the first frame already shows login or the splash.
        restoreOrLogin()
        stage.show()
    }

    /**
     * Cancels every running job; an in-flight restore rethrows the cancellation, so the persisted
     * session survives.
     */
    override fun stop() { scope.cancel() }

    fun showLogin() {
        // Clears both the in-memory and stored session, so the next start also opens on login.
        SessionStore.clear()
        SessionStore.clearPersisted()
        api.token = null
        setContent(LoginScreen(this).view())
    }

    private fun restoreOrLogin() {
        val persisted = SessionStore.restore()
        // No stored session means login, without any network call.
        if (persisted == null) { showLogin(); return }
        // The token is set first so the api.session() request carries it.
        api.token = persisted.token
        val progress = BootProgress()
        setContent(progress.view)
        scope.launch {
            try {
                // Server-confirmed session replaces and re-persists the stored one, then the first
                // full sync drives the progress bar.
                val fresh = api.session()
                SessionStore.setSession(fresh)
                SessionStore.persistSession(fresh)
                syncNow(progress::update)
                showShell()
            } catch (e: OfflineException) {
                // Degraded mode: trust the persisted session and mark the app offline.
                Log.warn("session", "Server unreachable at startup; entering offline on the cached session", e)
                // Falls back to the session as it was saved, with no first sync.
                SessionStore.setSession(persisted.session)
                offline.set(true)
                showShell()
            } catch (e: CancellationException) {
                // Closing the app cancels the check; the session stays for the next start.
                throw e
            } catch (e: Exception) {
                // NOT offline → the token/session is genuinely invalid → back to login.
                Log.warn("session", "Persisted session rejected; falling back to login", e)
                // Any other failure counts as a rejected session.
                showLogin()
            }
        }
    }

    /**
     * Only read and written on the FX thread, so no synchronisation is needed.
     */
    private var updateChecked = false

    fun showShell() {
        setContent(AppShell(this).view())
        // One automatic update check per process.
        if (!updateChecked) {
            updateChecked = true
            checkForUpdates()
        }
    }

    /**
     * Checks whether a newer release exists and offers to install it when there is.
     * When `manual`, "up to date" and "couldn't reach the server" are reported too.
     */
    fun checkForUpdates(manual: Boolean = false) {
        scope.launch {
            if (!manual) delay(3_000) // let startup + first paint finish first
            when (val outcome = UpdateChecker.check()) {
                is UpdateChecker.Outcome.Available ->
                    modal.askUpdate(outcome.info) {
                        toast.show(I.get("update.preparing"))
                        // Runs only if the user accepts the prompt; apply failures come back as
                        // toast errors.
                        UpdateChecker.apply(outcome.info) { msg -> toast.error(msg) }
                    }
                UpdateChecker.Outcome.UpToDate ->
                    if (manual) toast.show(I.get("update.upToDate"))
                UpdateChecker.Outcome.Offline ->
                    if (manual) toast.error(I.get("update.offline"))
            }
        }
    }

    fun logout() {
        scope.launch {
            // Server logout failure is logged but never blocks the local logout.
            runCatching { api.logout() }
                .onFailure { Log.warn("session", "Server logout failed; clearing locally anyway", it) }
            showLogin()
        }
    }

    /** Full sync; updates the offline flag based on reachability. */
    suspend fun syncNow(onProgress: ((done: Int, total: Int, labelKey: String) -> Unit)? = null): SyncService.Result {
        val syncStart = System.nanoTime()
        // Wraps the optional callback so SyncService always gets a non-null lambda.
        val result = SyncService.fullSync(api) { done, total, labelKey -> onProgress?.invoke(done, total, labelKey) }
        // Nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500 ms.
        val elapsedMs = (System.nanoTime() - syncStart) / 1_000_000
        Log.info("sync", "Full sync finished in ${elapsedMs}ms — online=${result.online}")
        // Reachability from the latest sync alone decides the flag.
        offline.set(!result.online)
        return result
    }

    /** Fire-and-forget background sync. */
    fun runSync(notify: Boolean = false) {
        scope.launch {
            val result = syncNow()
            // Without notify the sync stays silent.
            if (notify) toast.show(if (result.online) I.get("sync.done") else I.get("offline.banner"))
        }
    }

    fun setBootContent(node: Parent) = setContent(node)

    private fun setContent(node: Parent) {
        // Replaces only index 0, so screens never stack and any other root children stay.
        if (root.children.isEmpty()) root.children.add(node) else root.children[0] = node
    }

    /** Splash shown during session-restore + first catalog sync. */
    class BootProgress {
        private val status = Ui.muted(I.get("session.restoring"))
        private val bar = ProgressBar(0.0).apply { prefWidth = 320.0; styleClass.add("boot-progress") }
        val view: Parent = VBox(12.0).apply {
            alignment = Pos.CENTER
            children += Ui.h3(I.get("brand"))
            children += status
            children += bar
        }

        /**
         * Wrapped in runLater because the callback may come from a non-FX thread.
         */
        fun update(done: Int, total: Int, labelKey: String) = Platform.runLater {
            // A total of zero or less gives -1.0, an indeterminate bar; done 3 of 12 gives 0.25.
            bar.progress = if (total <= 0) -1.0 else done.toDouble() / total.toDouble()
            status.text = I.get(labelKey)
        }
    }
}
