/*
 * Builds the JavaFX login view as a two-column grid, with a brand poster on the left and a form on
 * the right. The form collects a username, a password and a branch, and fills its branch picker
 * from app.api.branches(). Network calls run as coroutines in app.scope. A successful login stores
 * the session in SessionStore, runs app.runSync() and then switches to the shell. Failures are
 * turned into text by errorFor and shown in a hidden error box that shakes the form. view() must
 * run first because it assigns form and attaches errorLabel to errorBox. The server editor
 * rewrites ConfigStore.serverUrl and loads the branches again.
 */
package com.selrenor.pos.ui.login

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Ui
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlinx.coroutines.launch

/**
 * Login screen: split layout — brand poster on the left, the login form
 * centred on the right. All text is looked up via [I].
 */
class LoginScreen(private val app: App) {

    private val username = TextField().apply { promptText = I.get("login.username.placeholder"); maxWidth = Double.MAX_VALUE }
    private val password = PasswordField().apply { promptText = I.get("login.password.placeholder") }
    /**
     * The button cell and every dropdown cell use branchCell, so both show the branch name instead
     * of the object's toString.
     */
    private val branch = ComboBox<BranchDto>().apply {
        maxWidth = Double.MAX_VALUE
        buttonCell = branchCell()
        cellFactory = javafx.util.Callback { branchCell() }
    }
    /**
     * The box starts invisible and unmanaged, so it takes no layout space until showError reveals
     * it.
     */
    private val errorBox = HBox().apply { styleClass.add("error-box"); isVisible = false; isManaged = false }
    private val errorLabel = Label().apply { isWrapText = true }
    private val submit = Ui.contained(I.get("login.submit"))
    /**
     * It is assigned in view(), and showError shakes it, so an error raised before view() would
     * throw on this uninitialised property.
     */
    private lateinit var form: VBox

    /**
     * Each call returns a new cell. Clearing text on empty or null stops a reused cell from
     * keeping a stale branch name.
     */
    private fun branchCell() = object : javafx.scene.control.ListCell<BranchDto>() {
        override fun updateItem(item: BranchDto?, empty: Boolean) {
            super.updateItem(item, empty)
            text = if (empty || item == null) null else item.name
        }
    }

    fun view(): Parent {
        errorBox.children.add(errorLabel)

        // ── Left brand poster ──────────────────────────────────────────────
        val poster = VBox().apply {
            style = "-fx-background-color: #ec3013;"
            padding = Insets(40.0, 44.0, 40.0, 44.0)
            children.add(HBox(10.0).apply {
                alignment = Pos.CENTER_LEFT
                children.add(Region().apply {
                    style = "-fx-background-color: #f3f2f2;"
                    minWidth = 16.0; minHeight = 16.0; maxWidth = 16.0; maxHeight = 16.0
                })
                children.add(Label(I.get("brand")).apply {
                    style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 16px; -fx-text-fill: #f3f2f2;"
                })
            })
            // This spacer grows vertically, so the brand row stays at the top and the headline
            // block sits at the bottom of the poster.
            children.add(Region().apply { VBox.setVgrow(this, Priority.ALWAYS) })
            children.add(VBox().apply {
                children.add(Label(I.get("login.poster.headline")).apply {
                    isWrapText = true
                    style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 44px; -fx-text-fill: #f3f2f2;"
                    maxWidth = 520.0
                })
                children.add(Region().apply {
                    style = "-fx-background-color: rgba(243,242,242,0.5);"
                    minHeight = 2.0; maxHeight = 2.0
                    VBox.setMargin(this, Insets(28.0, 0.0, 14.0, 0.0))
                })
                children.add(Label(I.get("brand.footer").uppercase()).apply {
                    style = "-fx-font-size: 12px; -fx-text-fill: rgba(243,242,242,0.85);"
                })
            })
        }

        // ── Right form ─────────────────────────────────────────────────────
        form = VBox(14.0).apply {
            maxWidth = 400.0
            children.add(VBox(6.0).apply {
                children.add(Ui.kicker(I.get("login.kicker")))
                children.add(Ui.h3(I.get("login.title")))
                children.add(Ui.muted(I.get("login.subtitle")))
            })
            children.add(labeled(I.get("login.username"), username))
            children.add(labeled(I.get("login.password"), password))
            children.add(labeled(I.get("login.branch"), branch))
            children.add(errorBox)
            children.add(submit.apply {
                maxWidth = Double.MAX_VALUE
                contentDisplay = javafx.scene.control.ContentDisplay.RIGHT
                graphic = Label("→").apply { style = "-fx-text-fill: -contrast;" }
                graphicTextGap = 12.0
            })
            children.add(Ui.muted(I.get("login.demo")).apply { isWrapText = true })
            children.add(serverConfig())
        }

        // Pressing Enter in either text field submits the same way as the button.
        submit.setOnAction { doLogin() }
        password.setOnAction { doLogin() }
        username.setOnAction { doLogin() }

        val formPane = StackPane(form).apply { padding = Insets(32.0); alignment = Pos.CENTER }

        // Split: poster 52%, form 48%
        val grid = GridPane().apply {
            // The widths add up to 100 percent, so a 1000px-wide window gives the poster 520px and
            // the form 480px.
            columnConstraints.add(ColumnConstraints().apply { percentWidth = 52.0 })
            columnConstraints.add(ColumnConstraints().apply { percentWidth = 48.0 })
            add(poster, 0, 0)
            add(formPane, 1, 0)
        }
        // With an unbounded max height and ALWAYS vgrow, the poster fills the full row height.
        poster.maxHeight = Double.MAX_VALUE
        GridPane.setVgrow(poster, Priority.ALWAYS)
        GridPane.setVgrow(formPane, Priority.ALWAYS)

        // Branches are fetched as soon as the view is built, after form exists, so an error from
        // the fetch can shake it.
        loadBranches()
        return grid
    }

    private fun labeled(label: String, field: Node) =
        VBox(4.0, Label(label).apply { styleClass.add("body2") }, field)

    private fun serverConfig(): VBox {
        // The label reads the URL once here, and only the save handler refreshes it.
        val display = Label(I.get("server.title") + ": " + ConfigStore.serverUrl)
            .apply { styleClass.addAll("muted", "caption") }
        val editor = HBox(8.0).apply { isVisible = false; isManaged = false }
        val url = TextField(ConfigStore.serverUrl).apply {
            promptText = I.get("server.hint"); HBox.setHgrow(this, Priority.ALWAYS)
        }
        val save = Ui.outlined(I.get("server.save")).apply {
            setOnAction {
                // A blank entry is ignored and leaves the editor open. Otherwise the trimmed text
                // is stored.
                if (url.text.isNotBlank()) {
                    ConfigStore.serverUrl = url.text.trim()
                    display.text = I.get("server.title") + ": " + ConfigStore.serverUrl
                    editor.isVisible = false; editor.isManaged = false
                    // Any stale error is hidden first, then the branch list is fetched again from
                    // the new server.
                    hideError(); loadBranches()
                }
            }
        }
        url.setOnAction { save.fire() }
        editor.children.addAll(url, save)
        display.setOnMouseClicked {
            // Managed follows visibility, so a hidden editor takes no layout space.
            editor.isVisible = !editor.isVisible; editor.isManaged = editor.isVisible
        }
        display.style = "-fx-cursor: hand;"
        return VBox(6.0, display, editor)
    }

    /**
     * On success the items are replaced and the first branch is selected if there is one. On
     * failure the error is shown and the old items stay.
     */
    private fun loadBranches() {
        app.scope.launch {
            try {
                val list = app.api.branches()
                branch.items.setAll(list)
                if (list.isNotEmpty()) branch.selectionModel.selectFirst()
            } catch (e: Exception) { showError(errorFor(e)) }
        }
    }

    private fun doLogin() {
        // This is null when nothing is selected, for example while the branch list is still empty.
        val bid = branch.selectionModel.selectedItem?.id
        if (username.text.isBlank() || password.text.isBlank() || bid == null) {
            // Missing input returns without any message. If there are no branches at all, for
            // instance because the server was offline at start, the fetch is retried.
            if (branch.items.isEmpty()) loadBranches(); return
        }
        // Disabling submit blocks a second request while one is in flight. The finally block
        // enables it again whether the login succeeds or fails.
        submit.isDisable = true; hideError()
        app.scope.launch {
            try {
                // Only the username is trimmed. The password is sent exactly as typed.
                val res = app.api.login(username.text.trim(), password.text, bid)
                // The session is set in memory, then persisted with its token and expiry, before
                // the sync and the shell switch.
                SessionStore.session = res.session
                SessionStore.persist(res.token, res.expiresAt, res.session)
                app.runSync()
                app.showShell()
            } catch (e: Exception) {
                showError(errorFor(e))
            } finally { submit.isDisable = false }
        }
    }

    /**
     * An offline error has the current server URL appended. An ApiException message is used as it
     * is and may be null. Any other exception falls back to its class name.
     */
    private fun errorFor(e: Exception): String? = when (e) {
        is OfflineException -> I.get("login.error.offline") + "  (" + ConfigStore.serverUrl + ")"
        is ApiException -> e.message
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * A null message leaves the label empty, but the box is still shown and the form still shakes.
     */
    private fun showError(message: String?) {
        errorLabel.text = message
        errorBox.isVisible = true; errorBox.isManaged = true
        Ui.shake(form)
    }

    private fun hideError() { errorBox.isVisible = false; errorBox.isManaged = false }
}
