package com.selrenor.pos

import com.selrenor.pos.api.ApiClient
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.cache.Db
import com.selrenor.pos.config.AppPaths
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.mac.NativeAppearance
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.sync.OutboxProcessor
import com.selrenor.pos.sync.SyncService
import com.selrenor.pos.theme.Fonts
import com.selrenor.pos.theme.Theme
import com.selrenor.pos.ui.components.DevLogPanel
import com.selrenor.pos.ui.components.ModalHost
import com.selrenor.pos.ui.components.ToastHost
import com.selrenor.pos.ui.components.UpdateDialog
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.login.LoginScreen
import com.selrenor.pos.ui.shell.AppShell
import com.selrenor.pos.update.BuildInfo
import com.selrenor.pos.update.Updater
import javafx.application.Application
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.ProgressBar
import javafx.scene.control.SplitPane
import javafx.scene.image.Image
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

/**
 * Composition root: boots the local cache, theme and session, and hosts navigation, sync,
 * toasts, modals and the developer log panel.
 */
class App : Application() {

    val api = ApiClient { ConfigStore.serverUrl }

    /** Lives for the whole app lifetime; cancelled in [stop]. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)

    /** True while the server is unreachable (set by session checks and syncs). */
    val offline = SimpleBooleanProperty(false)

    /** True while a full sync round is running. */
    val syncActive = SimpleBooleanProperty(false)

    /** Determinate sync progress in [0, 1]; negative → indeterminate. */
    val syncProgress = SimpleDoubleProperty(-1.0)

    private val root = StackPane()
    private val contentHost = StackPane()
    lateinit var scene: Scene
        private set

    lateinit var toast: ToastHost
        private set

    lateinit var modal: ModalHost
        private set

    private var updateChecked = false

    private var devLogPanel: DevLogPanel? = null

    override fun start(stage: Stage) {
        Log.init()
        Fonts.load()

        root.children.setAll(contentHost)
        // The window opens at the primary screen's visible area, excluding taskbars and menu bars.
        val screenFrame = Screen.getPrimary().visualBounds
        scene = Scene(root, screenFrame.width, screenFrame.height)
        toast = ToastHost(root)
        modal = ModalHost(root)

        stage.title = I.get("app.title") + " · v" + BuildInfo.version
        stage.icons.setAll(appIcons())
        stage.minWidth = 960.0
        stage.minHeight = 640.0
        // SHORTCUT_DOWN maps to Cmd on macOS and Ctrl elsewhere.
        scene.accelerators[KeyCodeCombination(KeyCode.F12, KeyCombination.SHORTCUT_DOWN)] = Runnable { toggleDevLogs() }

        stage.scene = scene

        boot()
        stage.show()
        // Re-apply now that the window has been shown.
        NativeAppearance.reapply()
    }

    private fun boot() {
        try {
            Db.init()
        } catch (e: Exception) {
            Log.error("boot", "Local cache unavailable — data ${AppPaths.dataDir}", e)
            // Dark theme is forced here because the stored theme preference cannot be read without
            // the cache.
            Theme.apply(scene, dark = true)
            setContent(dbErrorView(e))
            return
        }
        Log.info("boot", "SelreNor v${BuildInfo.version} (${BuildInfo.shortCommit}) — server ${ConfigStore.serverUrl}, data ${AppPaths.dataDir}, log ${Log.logFile}")
        Theme.apply(scene, ConfigStore.darkTheme)
        restoreOrLogin()
    }

    private fun dbErrorView(error: Throwable): Parent =
        VBox(16.0).apply {
            alignment = Pos.CENTER
            padding = Insets(40.0)
            children += Ui.h3(I.get("db.error.title"))
            children += Ui.muted(error.message ?: I.get("db.error.generic")).apply {
                isWrapText = true
                maxWidth = 560.0
                alignment = Pos.CENTER
            }
            children += Ui.muted(I.get("db.error.path", AppPaths.dataDir.toString()), "caption").apply {
                isWrapText = true
                maxWidth = 560.0
            }
            children += Ui.contained(I.get("db.error.retry")).apply { onAction = EventHandler { boot() } }
        }

    override fun stop() {
        // Cancelling the supervisor scope stops running syncs, pushes and update checks when the
        // app exits.
        scope.cancel()
    }

    /** Stage window icons at each bundled size; missing sizes are skipped. */
    private fun appIcons(): List<Image> =
        listOf(16, 32, 48, 64, 128, 256).mapNotNull { size ->
            App::class.java.getResourceAsStream("/icons/app-$size.png")?.use { Image(it) }
        }

    /** Clear the session and fall back to login. */
    fun showLogin() {
        // Both the in-memory and the persisted session are cleared so a restart cannot restore
        // this session.
        SessionStore.clear()
        SessionStore.clearPersisted()
        api.token = null
        setContent(LoginScreen(this).view())
    }

    /**
     * Restore the persisted session and show the shell right away, then revalidate it in the
     * background: an unreachable server keeps the cached session in offline mode, any other
     * failure falls back to login.
     */
    private fun restoreOrLogin() {
        val persisted = SessionStore.restore()
        if (persisted == null) {
            showLogin()
            return
        }
        // The token is set before the shell is built so requests made by the shell carry it.
        api.token = persisted.token
        SessionStore.session = persisted.session
        // The shell is shown before revalidation finishes, so startup never waits on the network.
        showShell()
        scope.launch {
            try {
                val fresh = api.session()   // revalidate against the server
                SessionStore.session = fresh
                SessionStore.persistSession(fresh)
            } catch (e: OfflineException) {
                Log.warn("session", "Server unreachable at startup; staying on the cached session", e)
                offline.set(true)
                // The cached session stays active; sync is skipped because it would only report
                // offline again.
                return@launch   // no sync while offline
            } catch (e: CancellationException) {
                // Closing the app cancels the check; the session stays for the next start.
                throw e
            } catch (e: Exception) {
                Log.warn("session", "Persisted session rejected; falling back to login", e)
                showLogin()
                return@launch
            }
            runSync()
        }
    }

    /** Swap in the app shell and run the update check once. */
    fun showShell() {
        setContent(AppShell(this).view())
        // The flag keeps the automatic update check to once per app run, though login and logout
        // rebuild the shell.
        if (!updateChecked) {
            updateChecked = true
            checkForUpdates()
        }
    }

    /** Check for a newer build in the background; [manual] marks a user-initiated check. */
    fun checkForUpdates(manual: Boolean = false) {
        scope.launch { runUpdateCheck(manual) }
    }

    /**
     * Checks for a newer version and, if one exists, shows the update dialog.
     *
     * Automatic checks stay silent for a version the user chose to skip;
     * manual checks always show an available update and show a toast when
     * the app is up to date.
     */
    private suspend fun runUpdateCheck(manual: Boolean) {
        val update = Updater.checkForUpdate()
        if (update == null) {
            if (manual) toast.show(I.get("update.none"))
            return
        }
        // An automatic check stays silent only for exactly the skipped version; any other
        // newer version still opens the dialog.
        if (!manual && ConfigStore.updateSkippedVersion == update.manifest.version) {
            return // Skipped version: only a manual check shows it again
        }
        UpdateDialog.show(this, update)
    }

    fun logout() {
        scope.launch {
            try {
                api.logout()
            } catch (e: Throwable) {
                Log.warn("session", "Server logout failed; clearing locally anyway", e)
            }
            showLogin()
        }
    }

    /**
     * One full sync round: refreshes [offline] from the outcome, then, when online, drains the
     * local outbox (sales, shifts, products, customers, brands and categories).
     */
    suspend fun syncNow(onProgress: ((Int, Int, String) -> Unit)? = null): SyncService.Result {
        val syncStart = System.nanoTime()
        val result = SyncService.fullSync(api) { done, total, labelKey -> onProgress?.invoke(done, total, labelKey) }
        // Nanoseconds to milliseconds: 2,500,000,000 ns logs as 2500ms.
        val elapsedMs = (System.nanoTime() - syncStart) / 1_000_000
        Log.info("sync", "Full sync finished in ${elapsedMs}ms — online=${result.online}")
        // Every round resets the offline flag, so a successful sync clears an offline state set at
        // startup.
        offline.set(!result.online)
        // Outboxes are only drained when the server answered; offline the pending edits stay
        // queued for a later round.
        if (!result.online) return result
        // A drain failure is logged; it doesn't fail the sync round.
        runCatching { OutboxProcessor.drain(api) }
            .onFailure { Log.warn("outbox", "Outbox drain after sync failed", it) }
        return result
    }

    /** Best-effort background drain of pending outbox entries; failures are logged. */
    fun drainOutbox(): Job =
        scope.launch {
            runCatching { OutboxProcessor.drain(api) }
                .onFailure { Log.warn("outbox", "Outbox drain failed", it) }
        }

    /**
     * Fire-and-forget sync with UI feedback: drives [syncActive]/[syncProgress] and toasts the
     * outcome. Sync errors are always toasted; [notify] also toasts success and the offline case.
     */
    fun runSync(notify: Boolean = false) {
        scope.launch {
            // Progress starts indeterminate until the first callback reports a positive total.
            syncActive.set(true)
            syncProgress.set(-1.0)
            val result = syncNow { done, total, _ ->
                syncProgress.set(if (total > 0) done.toDouble() / total else -1.0)
            }
            syncActive.set(false)
            val error = result.error
            when {
                // Offline is checked before the error, so an unreachable server toasts nothing
                // unless notify is set, even when an error is present.
                !result.online -> if (notify) toast.show(I.get("offline.banner"))
                error != null -> toast.show(I.get("sync.error", error))
                notify -> toast.show(I.get("sync.done"))
            }
        }
    }

    /** Show a boot-time view in the content area. */
    fun setBootContent(node: Parent) {
        setContent(node)
    }

    private fun setContent(node: Parent) {
        contentHost.children.setAll(node)
    }

    fun toggleDevLogs() {
        if (devLogPanel == null) openDevLogs() else closeDevLogs()
    }

    private fun openDevLogs() {
        val panel = DevLogPanel(::closeDevLogs)
        devLogPanel = panel
        panel.attach()
        val split = SplitPane(contentHost, panel.view).apply {
            orientation = Orientation.VERTICAL
            SplitPane.setResizableWithParent(panel.view, true)
        }
        // The first child of root is always the content slot; replacing index 0 keeps toast and
        // modal layers that ToastHost and ModalHost may add above it.
        root.children[0] = split
        // Divider positions are set after the split enters the scene; 0.68 gives the content about
        // two thirds of the height and the log panel the rest.
        split.setDividerPositions(0.68)
        Log.info("dev", "Developer log panel opened")
    }

    private fun closeDevLogs() {
        devLogPanel?.detach()
        devLogPanel = null
        (root.children.firstOrNull() as? SplitPane)?.items?.clear()
        root.children[0] = contentHost
    }

    /**
     * Boot pane with a status label and a progress bar. [update] is safe from any thread.
     */
    class BootProgress {
        private val status = Ui.muted(I.get("session.restoring"))
        private val bar = ProgressBar(0.0).apply {
            prefWidth = 320.0
            styleClass += "boot-progress"
        }

        val view: Parent = VBox(12.0).apply {
            alignment = Pos.CENTER
            children += Ui.h3(I.get("brand"))
            children += status
            children += bar
        }

        fun update(done: Int, total: Int, labelKey: String) {
            // Progress callbacks may arrive off the FX thread, so every control change is posted
            // to it.
            Platform.runLater {
                // A total of zero or less shows an indeterminate bar instead of dividing by zero;
                // 3 done of 12 gives 0.25.
                bar.progress = if (total <= 0) -1.0 else done.toDouble() / total
                status.text = I.get(labelKey)
            }
        }
    }
}
