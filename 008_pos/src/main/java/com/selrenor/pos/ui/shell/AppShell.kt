/*
 * Builds the signed-in window: a top bar with brand, sync progress, live clock, user chip, theme
 * and logout controls, an offline banner, a content area and a slide-over navigation drawer. A
 * fixed list of destination groups, each optionally gated by a permission, drives both the drawer
 * buttons and what the content area shows. view() must run first, with a session present; it
 * assembles the nodes, fills the drawer and opens the first visible destination. navigate() then
 * replaces the content with a freshly built screen, records it as active, closes the drawer and
 * rebuilds the drawer so the active button is highlighted.
 */
package com.selrenor.pos.ui.shell

import com.selrenor.pos.App
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.theme.Theme
import com.selrenor.pos.ui.caja.CajaScreen
import com.selrenor.pos.ui.clientes.ClientesScreen
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.facturacion.FacturacionScreen
import com.selrenor.pos.ui.movimiento.MovimientoScreen
import com.selrenor.pos.ui.pos.PosScreen
import com.selrenor.pos.ui.printers.PrintersScreen
import com.selrenor.pos.ui.productos.ProductosScreen
import com.selrenor.pos.update.BuildInfo
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.ScrollPane
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * Main signed-in frame: top bar, side drawer for navigation
 * and content area.
 */
class AppShell(private val app: App) {

    /**
     * Holds only the current screen; navigate replaces its children rather than stacking screens.
     */
    private val content = StackPane()
    /**
     * Scrim plus drawer layered above the main frame; it starts hidden, is shown by the hamburger,
     * and is hidden again by a scrim click or by any navigation.
     */
    private val overlay = StackPane().apply { isVisible = false }
    /**
     * Assigned in view(); rebuildNav checks it, so navigating before view() still swaps the
     * content without touching the drawer.
     */
    private lateinit var drawerNav: VBox
    /**
     * Id of the destination on screen, compared in rebuildNav to pick the highlighted button; null
     * until the first navigation.
     */
    private var activeId: String? = null

    /**
     * Built once per shell, so the labels are resolved through I.get when the shell is
     * constructed. A group's permission gates all of its items; an item's own permission value is
     * not read in this class. Each builder receives the app and this shell and runs on every
     * navigation, so a screen is recreated each time it is opened.
     */
    private val groups: List<NavGroup> = listOf(
        NavGroup(I.get("nav.operacion"), null, listOf(
            NavItem("pos", I.get("nav.pos"), null, "\uf17e") { a, s -> PosScreen(a, s).view() },
            NavItem("productos", I.get("nav.productos"), null, "\ue1a1") { a, s -> ProductosScreen(a, s).view() },
            NavItem("clientes", I.get("nav.clientes"), null, "\ue7fd") { a, s -> ClientesScreen(a, s).view() },
        )),
        NavGroup(I.get("nav.caja"), "caja", listOf(
            NavItem("caja-apertura", I.get("nav.caja.apertura"), "caja", "\ue898") { a, s -> CajaScreen(a, s, false).view() },
            NavItem("caja-cierre", I.get("nav.caja.cierre"), "caja", "\ue897") { a, s -> CajaScreen(a, s, true).view() },
        )),
        NavGroup(I.get("nav.logistica"), "inventory", listOf(
            NavItem("mov-ingreso", I.get("nav.mov.ingreso"), "inventory", "\ue890") { a, s -> MovimientoScreen(a, s, "in").view() },
            NavItem("mov-egreso", I.get("nav.mov.egreso"), "inventory", "\uebbe") { a, s -> MovimientoScreen(a, s, "out").view() },
        )),
        NavGroup(I.get("nav.config"), null, listOf(
            NavItem("facturacion", I.get("nav.facturacion"), null, "\ue8ad") { a, _ -> FacturacionScreen(a).view() },
            NavItem("impresoras", I.get("nav.impresoras"), null, "\ue8ad") { a, _ -> PrintersScreen(a).view() },
        )),
    )

    fun view(): Parent {
        // Throws IllegalArgumentException when no session exists, so view() is only valid after
        // sign-in.
        val session = requireNotNull(SessionStore.session)
        // Example: a user without the caja permission sees the operation group, the logistics
        // group if inventory is granted, and the configuration group; the caja group is dropped
        // entirely.
        val visibleGroups = groups.filter { (it.permission == null || SessionStore.has(it.permission)) && it.items.isNotEmpty() }

        // ── Top bar ───────────────────────────────────────────────────────────
        val hamburger = Ui.textButton("").apply {
            graphic = Icons.label("\ue5d2", 22.0)
            // Only opens the overlay; closing is left to the scrim and to navigate.
            setOnAction { overlay.isVisible = true }
        }
        val brand = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            children += VBox(
                Label(I.get("brand")).apply { styleClass += "xbold" },
                Ui.muted(session.branchName, "caption"),
            )
            children += Ui.tag("v" + BuildInfo.version)
        }

        // Live clock.
        val clockTime = Label().apply { styleClass += listOf("xbold", "tnum") }
        val clockDate = Ui.muted("", "caption")
        // The day name follows the app locale, while the time below always uses 24-hour format.
        val dateFmt = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", I.locale)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
        fun tick() {
            val now = LocalDateTime.now()
            clockTime.text = now.format(timeFmt)
            clockDate.text = now.format(dateFmt)
        }
        // Fills the labels at once so they are not blank during the first second.
        tick()
        // Refreshes the clock once per second. The Timeline stops when the clock leaves the window,
        // as at sign-out, and runs again if it comes back.
        Timeline(KeyFrame(Duration.seconds(1.0), EventHandler<ActionEvent> { tick() })).apply {
            cycleCount = Animation.INDEFINITE; play()
        }.also { t -> clockTime.sceneProperty().addListener { _, _, sc -> if (sc == null) t.stop() else t.play() } }
        val clock = VBox(clockTime, clockDate).apply { alignment = Pos.CENTER_RIGHT }

        // User: chip with initials + name/role.
        val chip = StackPane(Label(session.initials).apply {
            style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            // Min and max sizes are both pinned to 36, so the chip stays a fixed square whatever
            // the width of the initials.
            style = "-fx-background-color: -accent;"; minWidth = 36.0; minHeight = 36.0; maxWidth = 36.0; maxHeight = 36.0
        }
        val user = HBox(
            8.0,
            chip,
            VBox(Label(session.fullName).apply { styleClass += listOf("bold", "body2") }, Ui.muted(session.roleLabel, "caption")),
        ).apply { alignment = Pos.CENTER_LEFT }

        val themeBtn = Ui.outlined(I.get("shell.theme")).apply {
            graphic = Icons.label(if (ConfigStore.darkTheme) "\ue518" else "\ue51c", 16.0)
            // The icon is chosen again from ConfigStore.darkTheme after the toggle, so it follows
            // whatever state the toggle leaves.
            setOnAction { Theme.toggle(app.scene); graphic = Icons.label(if (ConfigStore.darkTheme) "\ue518" else "\ue51c", 16.0) }
        }
        val logoutBtn = Ui.textButton(I.get("shell.logout")).apply {
            graphic = Icons.label("\ue9ba", 16.0)
            setOnAction { app.logout() }
        }

        // Sync indicator; hidden when no sync is running.
        val syncBar = ProgressBar().apply {
            styleClass += "sync-bar"
            prefWidth = 88.0; minHeight = 6.0; prefHeight = 6.0
            progressProperty().bind(app.syncProgress)
            // Visible and managed are bound together so the bar also gives up its layout space
            // while no sync is active, letting the clock shift over.
            visibleProperty().bind(app.syncActive)
            managedProperty().bind(app.syncActive)
            Tooltip.install(this, Tooltip(I.get("sync.progress")))
        }

        // Grows to take the free width, pushing every control after it to the right edge.
        val spacer = Ui.spacer().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        val topBar = HBox(16.0, hamburger, brand, spacer, syncBar, clock, user, themeBtn, logoutBtn).apply {
            styleClass += "top-bar"
            alignment = Pos.CENTER_LEFT
        }

        val offlineBanner = HBox(
            Label(I.get("offline.banner")).apply {
                style = "-fx-font-family: 'Archivo Bold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
            },
        ).apply {
            alignment = Pos.CENTER
            padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: -accent;"
            // Same pairing as the sync bar: the banner takes no height while app.offline is false.
            visibleProperty().bind(app.offline)
            managedProperty().bind(app.offline)
        }

        // ── Navigation drawer ─────────────────────────────────────────────────
        drawerNav = VBox()
        val drawer = VBox().apply {
            // Equal min and max widths fix the drawer at 300 regardless of the overlay's size.
            styleClass += "drawer"; maxWidth = 300.0; minWidth = 300.0
            children += VBox(Label(I.get("brand")).apply { styleClass += "xbold" }).apply {
                padding = Insets(18.0, 20.0, 18.0, 20.0)
                style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 2 0;"
            }
            children += ScrollPane(drawerNav).apply {
                isFitToWidth = true
                VBox.setVgrow(this, Priority.ALWAYS)
                padding = Insets(12.0, 0.0, 12.0, 0.0)
            }
            val refreshBtn = Ui.outlined(I.get("sync.refresh")).apply {
                graphic = Icons.label("\ue5d5", 16.0)
                maxWidth = Double.MAX_VALUE
                setOnAction { app.runSync(true) }
            }
            val updateBtn = Ui.textButton(I.get("update.check")).apply {
                maxWidth = Double.MAX_VALUE
                setOnAction { app.checkForUpdates(true) }
            }
            children += VBox(
                8.0, refreshBtn, updateBtn,
                Ui.muted(I.get("update.version", BuildInfo.version), "caption"),
                Ui.muted(I.get("brand.footer").uppercase(), "caption"),
            ).apply {
                padding = Insets(14.0, 20.0, 14.0, 20.0)
                style = "-fx-border-color: -divider transparent transparent transparent; -fx-border-width: 2 0 0 0;"
            }
        }
        // drawerNav is already set here, so this fills the drawer before any destination is
        // active; the initial navigate below rebuilds it again with the highlight.
        rebuildNav(visibleGroups)

        // Scrim + drawer as an overlay.
        val scrim = Region().apply {
            style = "-fx-background-color: rgba(0,0,0,0.5);"
            setOnMouseClicked { overlay.isVisible = false }
        }
        StackPane.setAlignment(scrim, Pos.CENTER)
        // The scrim fills the overlay while the drawer sits against the left edge; the scrim is
        // added first, so the drawer is drawn above it and receives its own clicks.
        StackPane.setAlignment(drawer, Pos.CENTER_LEFT)
        overlay.children.setAll(scrim, drawer)

        val main = BorderPane().apply {
            top = VBox(topBar, offlineBanner)
            center = StackPane(content).apply { padding = Insets(24.0) }
        }

        // Initial navigation to the first visible destination.
        visibleGroups.firstOrNull()?.items?.firstOrNull()?.let { navigate(it, visibleGroups) }

        // overlay is the later child, so when shown it covers the whole frame, including the top
        // bar.
        return StackPane(main, overlay)
    }

    /** Lets any screen navigate to another destination by id. */
    fun navigateById(id: String) {
        // Looks up across all groups in declaration order; the first matching id wins and an
        // unknown id is ignored.
        groups.flatMap { it.items }.firstOrNull { it.id == id }?.let { navigate(it) }
    }

    /**
     * visibleGroups lets view() reuse its filtered list; other callers omit it and the list is
     * recomputed from the session's current permissions.
     */
    fun navigate(item: NavItem, visibleGroups: List<NavGroup>? = null) {
        activeId = item.id
        // Builds a new screen node through the item's builder, passing this shell so the screen
        // can navigate onward.
        content.children.setAll(item.build(app, this))
        overlay.isVisible = false
        // This fallback filter checks permissions only; unlike view(), it keeps groups with no
        // items.
        rebuildNav(visibleGroups ?: groups.filter { it.permission == null || SessionStore.has(it.permission) })
    }

    private fun rebuildNav(visibleGroups: List<NavGroup>) {
        // Returns early when called before view() has created the drawer container.
        if (!::drawerNav.isInitialized) return
        // Rebuilds every section from scratch instead of updating styles in place, so each call
        // discards the old buttons and their handlers.
        drawerNav.children.setAll(visibleGroups.map { group ->
            VBox().apply {
                padding = Insets(0.0, 0.0, 16.0, 0.0)
                children += Label(group.label.uppercase()).apply {
                    styleClass += "kicker"
                    style = "-fx-font-size: 11px;"
                    padding = Insets(6.0, 20.0, 6.0, 20.0)
                }
                group.items.forEach { item ->
                    children += Button(item.label).apply {
                        // Example: after opening caja-cierre, only that button carries
                        // nav-item-active, and every other button keeps plain nav-item.
                        styleClass += if (item.id == activeId) listOf("nav-item", "nav-item-active") else listOf("nav-item")
                        graphic = Icons.label(item.icon, 18.0)
                        graphicTextGap = 12.0
                        maxWidth = Double.MAX_VALUE
                        // Calls navigate without a group list, so the visible set is recomputed on
                        // each click.
                        setOnAction { navigate(item) }
                    }
                }
            }
        })
    }
}
