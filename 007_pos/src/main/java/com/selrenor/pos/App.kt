/*
 * JavaFX entry point for a point-of-sale client that keeps one StackPane root and swaps its first
 * child between the login screen, a restoring placeholder and the main shell. On start it restores
 * any persisted session, revalidates it with the server and syncs, or keeps the saved session in
 * offline mode when the server is unreachable. Background work runs in a coroutine scope on the
 * JavaFX thread, and stop cancels that scope.
 */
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
import javafx.application.Application
import javafx.beans.property.SimpleBooleanProperty
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Screen
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

class App : Application() {

    val api = ApiClient { ConfigStore.serverUrl }
    /** Scope bound to the JavaFX application thread. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    /**
     * Set true when session restore throws OfflineException or a sync reports not online, and
     * false after an online sync.
     */
    val offline = SimpleBooleanProperty(false)

    /**
     * setContent only ever replaces child 0, so any children added to root after it stay in place.
     */
    private val root = StackPane()
    lateinit var scene: Scene; private set
    lateinit var toast: ToastHost; private set
    lateinit var modal: ModalHost; private set

    /**
     * Limits the automatic update check to the first showShell call in this run, so a shell shown
     * again after re-login does not check again.
     */
    private var updateChecked = false

    override fun start(stage: Stage) {
        Fonts.load()
        val bounds = Screen.getPrimary().visualBounds
        scene = Scene(root, bounds.width, bounds.height)
        Theme.apply(scene, ConfigStore.darkTheme)
        toast = ToastHost(root)
        modal = ModalHost(root)

        stage.title = I["app.title"]
        stage.minWidth = 960.0
        stage.minHeight = 640.0
        stage.scene = scene

        // Content is set before the stage is shown, so the window never opens on an empty root.
        restoreOrLogin()
        stage.show()
    }

    override fun stop() { scope.cancel() }

    fun showLogin() {
        // Clears both the in-memory and the persisted session and drops the token, so the next
        // start also lands on login.
        SessionStore.clear(); SessionStore.clearPersisted()
        api.token = null
        setContent(LoginScreen(this).view())
    }

    private fun restoreOrLogin() {
        val saved = SessionStore.restore()
        if (saved == null) { showLogin(); return }
        api.token = saved.token
        setContent(restoringView())
        scope.launch {
            try {
                val session = api.session()
                SessionStore.session = session
                SessionStore.persistSession(session)
                // runSync launches its own coroutine, so the shell is shown without waiting for
                // the sync to finish.
                runSync()
                showShell()
            } catch (e: OfflineException) {
                // Offline: continue with the persisted session
                SessionStore.session = saved.session
                offline.set(true)
                showShell()
            } catch (e: Exception) {
                // Any other error, such as a rejected token, also wipes the persisted session
                // through showLogin.
                showLogin() // any other failure: start fresh
            }
        }
    }

    private fun restoringView(): Parent = VBox(10.0).apply {
        alignment = Pos.CENTER
        children += Ui.h3(I["brand"])
        children += Ui.muted(I["session.restoring"])
    }

    fun showShell() {
        setContent(AppShell(this).view())
        if (!updateChecked) { updateChecked = true; checkForUpdates() }
    }

    fun checkForUpdates(manual: Boolean = false) {
        scope.launch {
            UpdateService.checkForUpdates(this@App, manual)
        }
    }

    fun logout() {
        // A failed server logout is ignored; the local session is cleared either way.
        scope.launch { runCatching { api.logout() }; showLogin() }
    }

    fun runSync(notify: Boolean = false) {
        scope.launch {
            val result = SyncService.fullSync(api)
            offline.set(!result.online)
            // Only calls that pass notify = true get a toast.
            if (notify) toast.show(if (result.online) I["sync.done"] else I["offline.banner"])
        }
    }

    private fun setContent(node: Parent) {
        // The first call adds the node; every later call replaces index 0.
        if (root.children.isEmpty()) root.children += node else root.children[0] = node
    }
}
