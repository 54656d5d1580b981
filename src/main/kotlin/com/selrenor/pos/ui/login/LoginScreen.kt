/*
 * Builds the sign-in view as a two-column grid, with a colored brand panel on the left and a form
 * for username, password and branch on the right. view() assembles the layout, wires the submit
 * button and Enter to doLogin, and starts loadBranches, which fills the branch combo
 * asynchronously on app.scope. doLogin sends the credentials, stores the returned session in
 * SessionStore and shows a boot progress view while app.syncNow runs, then opens the shell.
 * Failures from either call are logged and then shown through errorFor in one shared error box.
 * The server row lets the operator change ConfigStore.serverUrl and reload the branches.
 */
package com.selrenor.pos.ui.login

import com.selrenor.pos.App
import com.selrenor.pos.api.ApiException
import com.selrenor.pos.api.BranchDto
import com.selrenor.pos.api.OfflineException
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.diag.Log
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.update.BuildInfo
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback
import kotlinx.coroutines.launch

/**
 * Sign-in with a split layout: brand poster on the left (signature
 * brand red), form on the right. Branches are loaded from the API.
 */
class LoginScreen(private val app: App) {

    private val username = TextField().apply {
        promptText = I.get("login.username.placeholder"); maxWidth = Double.MAX_VALUE
    }
    private val password = PasswordField().apply { promptText = I.get("login.password.placeholder") }
    /**
     * Both the button cell and the dropdown cells come from branchCell, so the closed combo and
     * its list show the branch name.
     */
    private val branch = ComboBox<BranchDto>().apply {
        maxWidth = Double.MAX_VALUE
        buttonCell = branchCell()
        cellFactory = Callback { branchCell() }
    }
    /**
     * Starts hidden and unmanaged, so it takes no space in the form until showError reveals it.
     */
    private val errorBox = HBox().apply {
        styleClass.add("error-box"); isVisible = false; isManaged = false
    }
    private val errorLabel = Label().apply { isWrapText = true }
    private val submit = Ui.contained(I.get("login.submit"))

    /**
     * Assigned only in view(); showError shakes it, so showError must not run before view() has
     * built the form.
     */
    private lateinit var form: VBox

    /**
     * Returns a new cell on each call. Cells are reused while scrolling, so empty or null rows
     * must clear their text.
     */
    private fun branchCell() = object : ListCell<BranchDto>() {
        override fun updateItem(item: BranchDto?, empty: Boolean) {
            super.updateItem(item, empty); text = if (empty || item == null) null else item.name
        }
    }

    fun view(): Parent {
        // The label is attached to the error box here, while the box itself stays hidden until the
        // first error.
        errorBox.children.add(errorLabel)

        val poster = VBox().apply {
            style = "-fx-background-color: #ec3013;"
            padding = Insets(40.0, 44.0, 40.0, 44.0)
            children += HBox(10.0).apply {
                alignment = Pos.CENTER_LEFT
                children += Region().apply {
                    style = "-fx-background-color: #f3f2f2;"
                    setMinSize(16.0, 16.0); setMaxSize(16.0, 16.0)   // the square mark
                }
                children += Label(I.get("brand")).apply {
                    style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 16px; -fx-text-fill: #f3f2f2;"
                }
            }
            // This spacer grows vertically, which keeps the brand mark at the top and pushes the
            // headline block to the bottom of the poster.
            children += Region().apply { VBox.setVgrow(this, Priority.ALWAYS) }
            children += VBox().apply {
                children += Label(I.get("login.poster.headline")).apply {
                    isWrapText = true
                    style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 44px; -fx-text-fill: #f3f2f2;"
                    maxWidth = 520.0
                }
                children += Region().apply {           // the divider bar
                    style = "-fx-background-color: rgba(243,242,242,0.5);"
                    minHeight = 2.0; maxHeight = 2.0
                    VBox.setMargin(this, Insets(28.0, 0.0, 14.0, 0.0))
                }
                children += Label(I.get("brand.footer").uppercase()).apply {
                    style = "-fx-font-size: 12px; -fx-text-fill: rgba(243,242,242,0.85);"
                }
                children += Label(I.get("update.version", BuildInfo.version)).apply {
                    style = "-fx-font-size: 12px; -fx-text-fill: rgba(243,242,242,0.55);"
                }
            }
        }

        form = VBox(14.0).apply {
            maxWidth = 400.0
            children += VBox(6.0).apply {
                children += Ui.kicker(I.get("login.kicker"))
                children += Ui.h3(I.get("login.title"))
                children += Ui.muted(I.get("login.subtitle"))
            }
            children += labeled(I.get("login.username"), username)
            children += labeled(I.get("login.password"), password)
            children += labeled(I.get("login.branch"), branch)
            children += errorBox
            // The arrow graphic sits to the right of the button text, 12px from it.
            children += submit.apply {
                maxWidth = Double.MAX_VALUE
                contentDisplay = ContentDisplay.RIGHT
                graphic = Label("\u2192").apply { style = "-fx-text-fill: -contrast;" }
                graphicTextGap = 12.0
            }
            children += Ui.muted(I.get("login.demo")).apply { isWrapText = true }
            children += serverConfig()
        }

        // Pressing Enter in the username or password field runs the same doLogin as the button.
        submit.setOnAction { doLogin() }
        password.setOnAction { doLogin() }
        username.setOnAction { doLogin() }
        val formPane = StackPane(form).apply { padding = Insets(32.0); alignment = Pos.CENTER }

        val grid = GridPane().apply {
            // The columns split the width 52/48 at any window size. The vgrow settings below make
            // the poster and the form pane fill the full height.
            columnConstraints += ColumnConstraints().apply { percentWidth = 52.0 }
            columnConstraints += ColumnConstraints().apply { percentWidth = 48.0 }
            add(poster, 0, 0)
            add(formPane, 1, 0)
        }
        poster.maxHeight = Double.MAX_VALUE
        GridPane.setVgrow(poster, Priority.ALWAYS)
        GridPane.setVgrow(formPane, Priority.ALWAYS)

        // The branch fetch runs asynchronously, so the grid is returned before the combo is
        // filled.
        loadBranches()
        return grid
    }

    /**
     * Stacks a caption 4px above its input field.
     */
    private fun labeled(label: String, field: Node) = VBox(4.0, Label(label).apply { styleClass.add("body2") }, field)

    /** Server URL row: clicking the label opens an editor for the server URL. */
    private fun serverConfig(): VBox {
        val display = Label(I.get("server.title") + ": " + ConfigStore.serverUrl).apply {
            styleClass.addAll("muted", "caption")
        }
        // Hidden and unmanaged until the display label is clicked.
        val editor = HBox(8.0).apply { isVisible = false; isManaged = false }
        val url = TextField(ConfigStore.serverUrl).apply {
            promptText = I.get("server.hint")
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        val save = Ui.outlined(I.get("server.save")).apply {
            setOnAction {
                // Blank input is ignored. Other input is trimmed and stored, the label is updated
                // and the editor closes. Any stale error is cleared, and the branches are reloaded
                // from the new server.
                if (url.text.isNotBlank()) {
                    ConfigStore.serverUrl = url.text.trim()
                    display.text = I.get("server.title") + ": " + ConfigStore.serverUrl
                    editor.isVisible = false; editor.isManaged = false
                    hideError(); loadBranches()
                }
            }
        }
        // Enter in the URL field behaves as a click on Save.
        url.setOnAction { save.fire() }
        editor.children += listOf(url, save)
        display.setOnMouseClicked { editor.isVisible = true; editor.isManaged = true }
        display.style = "-fx-cursor: hand;"
        return VBox(6.0, display, editor)
    }

    private fun loadBranches() {
        app.scope.launch {
            try {
                // setAll replaces the list, so a reload never adds duplicates. For example, with 3
                // branches the first is preselected. An empty list leaves the selection null, and
                // doLogin then refuses to proceed.
                branch.items.setAll(app.api.branches())
                if (branch.items.isNotEmpty()) branch.selectionModel.selectFirst()
            } catch (e: Exception) {
                Log.error("login", "loadBranches failed", e)
                // This uses the same error box as sign-in failures, e.g. the offline message that
                // carries the server URL.
                showError(errorFor(e))
            }
        }
    }

    private fun doLogin() {
        val branchId = branch.selectionModel.selectedItem?.id
        // If any field is blank or no branch is selected, the method returns without a message.
        // When the branch list is empty it retries loadBranches, which covers a start while the
        // server was unreachable.
        if (username.text.isBlank() || password.text.isBlank() || branchId == null) {
            if (branch.items.isEmpty()) loadBranches(); return
        }
        // Disabling submit blocks repeated sign-ins while the request runs. The finally block
        // turns it back on after both success and failure.
        submit.isDisable = true; hideError()
        app.scope.launch {
            try {
                // Only the username is trimmed. The password is sent exactly as typed.
                val res = app.api.login(username.text.trim(), password.text, branchId)
                // The session is set in memory first and then persisted together with its token
                // and expiry.
                SessionStore.session = res.session
                SessionStore.persist(res.token, res.expiresAt, res.session)
                // Show an initial-sync overlay before the shell opens.
                val boot = App.BootProgress()
                app.setBootContent(boot.view)
                // syncNow reports its progress through boot::update. showShell runs only after the
                // sync returns, and an exception from the sync reaches the same catch as a login
                // failure.
                app.syncNow(boot::update)
                app.showShell()
            } catch (e: Exception) {
                Log.error("login", "doLogin failed", e)
                showError(errorFor(e))
            } finally { submit.isDisable = false }
        }
    }

    /** A human reason so the operator knows *why* sign-in failed (e.g. offline). */
    private fun errorFor(e: Exception): String = when (e) {
        is OfflineException -> I.get("login.error.offline") + "  (" + ConfigStore.serverUrl + ")"
        is ApiException -> e.message.orEmpty()
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * Reveals the error box with the message and shakes the form.
     */
    private fun showError(message: String) {
        errorLabel.text = message; errorBox.isVisible = true; errorBox.isManaged = true
        Ui.shake(form)
    }
    /**
     * Hides the box and also removes it from layout, so the form closes up.
     */
    private fun hideError() { errorBox.isVisible = false; errorBox.isManaged = false }
}
