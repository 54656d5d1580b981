/*
 * Builds the signed-in window: a top bar with a clock, user details and theme and sign-out
 * buttons, an offline banner, a content area that shows one screen at a time, and a navigation
 * drawer on an overlay that starts hidden. The navigation groups are built once, at construction.
 * view() filters them by the session's permissions, fills the drawer and opens the first permitted
 * item. Every screen change goes through navigate, which records the active id, swaps the content,
 * hides the overlay and rebuilds the drawer buttons so the active one is marked.
 */
package com.selrenor.pos.ui.shell

import com.selrenor.pos.App
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.theme.Theme
import com.selrenor.pos.ui.caja.CajaScreen
import com.selrenor.pos.ui.components.Icons
import com.selrenor.pos.ui.components.Ui
import com.selrenor.pos.ui.movimiento.MovimientoScreen
import com.selrenor.pos.ui.pos.PosScreen
import com.selrenor.pos.ui.printers.PrintersScreen
import com.selrenor.pos.update.BuildInfo
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/** Signed-in shell: top bar + navigation drawer on an overlay. */
class AppShell(private val app: App) {

    /**
     * Holds only the current screen; navigate replaces its children, so the previous screen's node
     * is dropped on each change.
     */
    private val content = StackPane()
    /**
     * Id of the item shown last; rebuildNav compares each button's item id against it to add the
     * active style.
     */
    private var activeId: String? = null
    /**
     * Covers the whole shell when shown. The hamburger opens it, and a scrim click or any
     * navigation closes it.
     */
    private val overlay = StackPane().apply { isVisible = false }

    /**
     * Built once, when the shell is constructed, so group and item labels are read at that point.
     * The same list serves view(), navigateById and navigate.
     */
    private val groups = buildGroups()

    fun view(): Parent {
        // Throws if no session is present, so view() must only be called after sign-in.
        val session = requireNotNull(SessionStore.session)
        // A group with no permission is never locked. For example, a user without "inventory" sees
        // the first, second and fourth groups, while a user with no permissions sees only the
        // first and fourth. Groups with no items are also dropped.
        val visibleGroups = groups.filter { g ->
            val locked = g.permission?.let { !SessionStore.has(it) } ?: false
            !locked && g.items.isNotEmpty()
        }

        // Hamburger
        val hamburger = Ui.textButton("").apply {
            graphic = Icons.label("\ue5d2", 22.0)
            setOnAction { overlay.isVisible = true }
        }

        // Identity
        val brand = VBox(
            Label(I.get("brand")).apply { styleClass.add("xbold") },
            Ui.muted(session.branchName, "caption"),
        )

        // Clock
        val clockTime = Label().apply { styleClass.addAll("xbold", "tnum") }
        val clockDate = Ui.muted("", "caption")
        // Day names follow the same locale object passed here, while the time format is fixed at
        // 24 hours, so 2:05:09 PM shows as 14:05:09.
        val dayFmt = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", I.locale)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
        fun tick() {
            val now = LocalDateTime.now()
            clockTime.text = now.format(timeFmt)
            clockDate.text = now.format(dayFmt)
        }
        // Fills both labels at once, so they are not empty during the first second before the
        // timeline fires.
        tick()
        // Ticks every second. The timeline stops when the clock leaves the window, as at sign-out,
        // and runs again if it comes back.
        Timeline(KeyFrame(Duration.seconds(1.0), { tick() })).apply {
            cycleCount = Timeline.INDEFINITE; play()
        }.also { t -> clockTime.sceneProperty().addListener { _, _, sc -> if (sc == null) t.stop() else t.play() } }

        val clock = VBox(clockTime, clockDate).apply { alignment = Pos.CENTER_RIGHT }

        // User
        val chip = StackPane(
            Label(session.initials).apply {
                style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
            },
        ).apply {
            style = "-fx-background-color: -accent;"
            // Equal min and max sizes pin the chip at 36 by 36, so it keeps that size whatever
            // space the top bar has.
            minWidth = 36.0; minHeight = 36.0; maxWidth = 36.0; maxHeight = 36.0
        }
        val userBox = HBox(8.0, chip, VBox(
            Label(session.fullName).apply { styleClass.addAll("bold", "body2") },
            Ui.muted(session.roleLabel, "caption"),
        )).apply { alignment = Pos.CENTER_LEFT }

        val themeBtn = Ui.outlined(I.get("shell.theme")).apply {
            graphic = Icons.label(if (ConfigStore.darkTheme) "\ue518" else "\ue51c", 16.0)
            // The icon is chosen again after Theme.toggle runs, so it reflects the dark-theme flag
            // as the toggle leaves it.
            setOnAction {
                Theme.toggle(app.scene)
                graphic = Icons.label(if (ConfigStore.darkTheme) "\ue518" else "\ue51c", 16.0)
            }
        }
        val logoutBtn = Ui.textButton(I.get("shell.logout")).apply {
            graphic = Icons.label("\ue9ba", 16.0)
            setOnAction { app.logout() }
        }

        // Takes all spare width, pushing the clock, user box and buttons to the right edge.
        val spacer = Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }
        val topBar = HBox(16.0, hamburger, brand, spacer, clock, userBox, themeBtn, logoutBtn).apply {
            styleClass.add("top-bar")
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
            // Binding managed as well as visible means the banner takes no height when online,
            // instead of leaving an empty strip under the top bar.
            visibleProperty().bind(app.offline)
            managedProperty().bind(app.offline)
        }

        // Drawer
        val navBox = VBox().also { drawerNav = it }
        // The drawer has a fixed header, a scrolling list of groups in the middle and a fixed
        // footer with the sync, update and version controls.
        val drawer = VBox().apply {
            styleClass.add("drawer")
            // Equal min and max widths keep the drawer at 300 wide inside the full-size overlay.
            maxWidth = 300.0; minWidth = 300.0
            children.add(VBox(
                Label(I.get("brand")).apply { styleClass.add("xbold") },
            ).apply {
                padding = Insets(18.0, 20.0, 18.0, 20.0)
                style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 2 0;"
            })
            val scroll = ScrollPane(navBox).apply {
                isFitToWidth = true
                // Growing vertically gives the scroll pane all the height between the header and
                // the footer, so a long group list scrolls instead of pushing the footer off
                // screen.
                VBox.setVgrow(this, Priority.ALWAYS)
                padding = Insets(12.0, 0.0, 12.0, 0.0)
            }
            children.add(scroll)
            val refresh = Ui.outlined(I.get("sync.refresh")).apply {
                graphic = Icons.label("\ue5d5", 16.0)
                maxWidth = Double.MAX_VALUE
                setOnAction { app.runSync(force = true) }
            }
            val update = Ui.textButton(I.get("update.check")).apply {
                maxWidth = Double.MAX_VALUE
                setOnAction { app.checkForUpdates(manual = true) }
            }
            val version = Ui.muted(I.get("update.version", BuildInfo.version), "caption")
            val brandFooter = Ui.muted(I.get("brand.footer").uppercase(), "caption")
            children.add(VBox(8.0, refresh, update, version, brandFooter).apply {
                padding = Insets(14.0, 20.0, 14.0, 20.0)
                style = "-fx-border-color: -divider transparent transparent transparent; -fx-border-width: 2 0 0 0;"
            })
        }

        // This works only because the navBox creation above has already stored drawerNav;
        // otherwise rebuildNav would return without adding anything.
        rebuildNav(visibleGroups)

        // Overlay with scrim
        val scrim = Region().apply {
            style = "-fx-background-color: rgba(0,0,0,0.5);"
            setOnMouseClicked { overlay.isVisible = false }
        }
        StackPane.setAlignment(scrim, Pos.CENTER)
        StackPane.setAlignment(drawer, Pos.CENTER_LEFT)
        // The drawer is added after the scrim, so it sits on top. Clicks on the drawer therefore
        // don't reach the scrim and don't close the overlay.
        overlay.children.setAll(scrim, drawer)

        val main = BorderPane().apply {
            top = VBox(topBar, offlineBanner)
            center = StackPane(content).apply { padding = Insets(24.0) }
        }

        // First accessible section
        visibleGroups.firstOrNull()?.items?.firstOrNull()?.let { navigate(it, visibleGroups) }

        // The overlay comes last, so when visible it covers the whole shell, including the top
        // bar.
        return StackPane(main, overlay)
    }

    private var drawerNav: VBox? = null

    fun navigateById(id: String) {
        // Searches items in every group, in declaration order, and opens the first one whose id
        // matches. An unknown id does nothing.
        groups.flatMap { it.items }.firstOrNull { it.id == id }?.let { navigate(it) }
    }

    fun navigate(item: NavItem, visibleGroups: List<NavGroup>? = null) {
        // The active id is set before the drawer is rebuilt, so the new active button gets the
        // highlight.
        activeId = item.id
        content.children.setAll(item.build(app, this))
        overlay.isVisible = false
        // view() passes its own filtered list. Calls from buttons or navigateById recompute it
        // from the current permissions.
        val permittedGroups = visibleGroups ?: groups.filter { g ->
            !(g.permission?.let { !SessionStore.has(it) } ?: false)
        }
        rebuildNav(permittedGroups)
    }

    private fun rebuildNav(visibleGroups: List<NavGroup>) {
        // Before view() runs there is no drawer, so navigation then only swaps the content.
        val nav = drawerNav ?: return
        // Every button is recreated on each call, which is how the active style moves from one
        // item to another.
        nav.children.setAll(visibleGroups.map { g ->
            VBox().apply {
                padding = Insets(0.0, 0.0, 16.0, 0.0)
                children.add(Label(g.label.uppercase()).apply {
                    styleClass.add("kicker")
                    style = "-fx-font-size: 11px;"
                    padding = Insets(6.0, 20.0, 6.0, 20.0)
                })
                children.addAll(g.items.map { item ->
                    Button(item.label).apply {
                        styleClass.add("nav-item")
                        if (item.id == activeId) styleClass.add("nav-item-active")
                        graphic = Icons.label(item.icon, 18.0)
                        graphicTextGap = 12.0
                        maxWidth = Double.MAX_VALUE
                        setOnAction { navigate(item) }
                    }
                })
            }
        })
    }

    /**
     * List order sets the drawer order, and the first item of the first permitted group is the
     * screen view() opens. Each item's builder runs on every navigation, so each visit creates a
     * new screen instance.
     */
    private fun buildGroups(): List<NavGroup> = listOf(
        NavGroup(I.get("nav.operacion"), null, listOf(
            NavItem("pos", I.get("nav.pos"), null, "\uf17e") { app, shell -> PosScreen(app, shell).view() },
        )),
        NavGroup(I.get("nav.caja"), "caja", listOf(
            NavItem("caja-apertura", I.get("nav.caja.apertura"), "caja", "\ue898") { app, shell ->
                CajaScreen(app, shell, closeMode = false).view()
            },
            NavItem("caja-cierre", I.get("nav.caja.cierre"), "caja", "\ue897") { app, shell ->
                CajaScreen(app, shell, closeMode = true).view()
            },
        )),
        NavGroup(I.get("nav.logistica"), "inventory", listOf(
            NavItem("mov-ingreso", I.get("nav.mov.ingreso"), "inventory", "\ue890") { app, shell ->
                MovimientoScreen(app, shell, "in").view()
            },
            NavItem("mov-egreso", I.get("nav.mov.egreso"), "inventory", "\uebbe") { app, shell ->
                MovimientoScreen(app, shell, "out").view()
            },
        )),
        NavGroup(I.get("nav.config"), null, listOf(
            NavItem("impresoras", I.get("nav.impresoras"), null, "\ue8ad") { app, _ ->
                PrintersScreen(app).view()
            },
        )),
    )
}
