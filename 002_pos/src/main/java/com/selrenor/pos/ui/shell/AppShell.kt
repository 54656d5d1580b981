/*
 * Builds the signed-in window: a top bar, an offline banner, a content area and a slide-over
 * navigation drawer. view() reads the current session, keeps only the nav groups the session may
 * see, assembles the layout and opens the first visible item. navigate() swaps the one screen in
 * content for a freshly built one, records activeId and redraws the drawer so the active button is
 * highlighted. The overlay holds the scrim and the drawer, and its visibility alone decides
 * whether the drawer is open. The drawer is drawn only after view() has run, because rebuildNav
 * returns early until drawerNav is assigned.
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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.geometry.Insets
import javafx.geometry.Pos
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

/**
 * Main structure: top bar + content area + side drawer with a button to
 * open it.
 */
class AppShell(private val app: App) {
    /**
     * Holds one screen at a time, because navigate replaces its children rather than adding to
     * them.
     */
    private val content = StackPane()
    private val overlay = StackPane().apply { isVisible = false }
    /**
     * Id of the last item passed to navigate, and null until the first call; rebuildNav compares
     * each button against it.
     */
    private var activeId: String? = null
    /**
     * Assigned in view(). If navigate runs before view(), it only swaps content and does not draw
     * the drawer.
     */
    private lateinit var drawerNav: VBox

    /**
     * Built once when the shell is constructed, so labels keep the language of that moment. A
     * group with a non-null permission is kept only when SessionStore.has grants it. Each item's
     * lambda builds a new screen every time it is navigated to.
     */
    private val groups = listOf(
        NavGroup(I.get("nav.operacion"), null, listOf(
            NavItem("pos", I.get("nav.pos"), null, "\uf17e") { app, shell -> PosScreen(app, shell).view() },
        )),
        NavGroup(I.get("nav.caja"), "caja", listOf(
            NavItem("caja-apertura", I.get("nav.caja.apertura"), "caja", "\ue898") { app, shell -> CajaScreen(app, shell, false).view() },
            NavItem("caja-cierre", I.get("nav.caja.cierre"), "caja", "\ue897") { app, shell -> CajaScreen(app, shell, true).view() },
        )),
        NavGroup(I.get("nav.logistica"), "inventory", listOf(
            NavItem("mov-ingreso", I.get("nav.mov.ingreso"), "inventory", "\ue890") { app, shell -> MovimientoScreen(app, shell, "in").view() },
            NavItem("mov-egreso", I.get("nav.mov.egreso"), "inventory", "\uebbe") { app, shell -> MovimientoScreen(app, shell, "out").view() },
        )),
        NavGroup(I.get("nav.config"), null, listOf(
            NavItem("impresoras", I.get("nav.impresoras"), null, "\ue8ad") { app, _ -> PrintersScreen(app).view() },
        )),
    )

    fun view(): Parent {
        // Throws IllegalArgumentException when no one is signed in, so view() may only be called
        // after a session exists.
        val session = requireNotNull(SessionStore.session)
        // Also drops groups with no items, so a visible group never shows a bare header.
        val visibleGroups = groups.filter { g ->
            (g.permission == null || SessionStore.has(g.permission)) && g.items.isNotEmpty()
        }

        // ── Top bar ──
        val hamburger = Ui.textButton("").apply {
            graphic = Icons.label("\ue5d2", 22.0)
            setOnAction { overlay.isVisible = true }
        }
        val brand = VBox(Label(I.get("brand")).apply { styleClass.add("xbold") }, Ui.muted(session.branchName, "caption"))

        val clockTime = Label().apply { styleClass.addAll("xbold", "tnum") }
        val clockDate = Ui.muted("", "caption")
        // The weekday abbreviation follows I.locale, while the time is always 24-hour, for example
        // 14:05:09.
        val dateFmt = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", I.locale)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
        fun tick() {
            val now = LocalDateTime.now()
            clockTime.text = now.format(timeFmt)
            clockDate.text = now.format(dateFmt)
        }
        tick()
        // Refreshes the clock every second, and tick() above fills it at once so it is not blank
        // for the first second. The timeline stops when the clock leaves the window, as at
        // sign-out, and runs again if it comes back.
        Timeline(KeyFrame(Duration.seconds(1.0), { tick() })).apply {
            cycleCount = javafx.animation.Animation.INDEFINITE
            play()
        }.also { t -> clockTime.sceneProperty().addListener { _, _, sc -> if (sc == null) t.stop() else t.play() } }
        val clock = VBox(clockTime, clockDate).apply { alignment = Pos.CENTER_RIGHT }

        val chip = StackPane(Label(session.initials).apply {
            style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            style = "-fx-background-color: -accent;"
            setMinSize(36.0, 36.0); setMaxSize(36.0, 36.0)
        }
        val userBox = HBox(8.0, chip, VBox(Label(session.fullName).apply { styleClass.addAll("bold", "body2") }, Ui.muted(session.roleLabel, "caption"))).apply {
            alignment = Pos.CENTER_LEFT
        }

        // themeIcon() is read again after Theme.toggle, so the icon matches whatever
        // ConfigStore.darkTheme holds at that point.
        var themeBtn = Ui.outlined(I.get("shell.theme"))
        themeBtn.graphic = Icons.label(themeIcon(), 16.0)
        themeBtn.setOnAction {
            Theme.toggle(app.scene)
            themeBtn.graphic = Icons.label(themeIcon(), 16.0)
        }
        val logoutBtn = Ui.textButton(I.get("shell.logout")).apply {
            graphic = Icons.label("\ue9ba", 16.0)
            setOnAction { app.logout() }
        }

        val topBar = HBox(16.0).apply {
            styleClass.add("top-bar")
            alignment = Pos.CENTER_LEFT
            // The spacer grows to take all the spare width, which pushes the clock, user box and
            // buttons to the right end.
            children.addAll(hamburger, brand, Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) }, clock, userBox, themeBtn, logoutBtn)
        }

        // Offline mode banner (shown/hidden according to app.offline)
        val offlineBanner = HBox(Label(I.get("offline.banner")).apply {
            style = "-fx-font-family: 'Archivo Bold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            alignment = Pos.CENTER
            padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: -accent;"
            visibleProperty().bind(app.offline)
            // Binding managed as well as visible means a hidden banner takes up no height.
            managedProperty().bind(app.offline)
        }

        // ── Side drawer (300 wide) ──
        drawerNav = VBox()
        val brandBox = VBox(Label(I.get("brand")).apply { styleClass.add("xbold") }).apply {
            padding = Insets(18.0, 20.0, 18.0, 20.0)
            style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 2 0;"
        }
        val navScroll = ScrollPane(drawerNav).apply {
            // Fit-to-width stretches the nav buttons across the drawer. The vertical grow gives
            // the scroll area all the height left between the brand box and the footer.
            isFitToWidth = true; VBox.setVgrow(this, Priority.ALWAYS); padding = Insets(12.0, 0.0, 12.0, 0.0)
        }
        val refreshBtn = Ui.outlined(I.get("sync.refresh")).apply {
            graphic = Icons.label("\ue5d5", 16.0); maxWidth = Double.MAX_VALUE
            setOnAction { app.runSync(true) }
        }
        val footer = VBox(8.0, refreshBtn, Ui.muted(I.get("brand.footer").uppercase(), "caption")).apply {
            padding = Insets(14.0, 20.0, 14.0, 20.0)
            style = "-fx-border-color: -divider transparent transparent transparent; -fx-border-width: 2 0 0 0;"
        }

        val drawer = VBox().apply {
            // Setting both the minimum and maximum width to 300 pins the drawer's width, so the
            // StackPane cannot stretch it.
            styleClass.add("drawer"); maxWidth = 300.0; minWidth = 300.0
            children.addAll(brandBox, navScroll, footer)
        }

        // This is the first draw of the drawer. activeId is still null here, so nothing is
        // highlighted until the navigate call below redraws it.
        rebuildNav(visibleGroups)

        // Tapping outside closes the drawer
        val scrim = Region().apply {
            style = "-fx-background-color: rgba(0,0,0,0.5);"
            setOnMouseClicked { overlay.isVisible = false }
        }
        StackPane.setAlignment(scrim, Pos.CENTER)
        StackPane.setAlignment(drawer, Pos.CENTER_LEFT)
        // The scrim comes first, so the drawer sits above it and clicks on the drawer do not fall
        // through and close it.
        overlay.children.setAll(scrim, drawer)

        // Main layout
        val main = BorderPane().apply {
            top = VBox(topBar, offlineBanner)
            center = StackPane(content).apply { padding = Insets(24.0) }
        }

        // Opens the first item of the first visible group, for example "pos" when the operation
        // group is visible. With no visible groups, content stays empty.
        visibleGroups.firstOrNull()?.items?.firstOrNull()?.let { navigate(it, visibleGroups) }
        // The overlay is placed after main, so when shown it covers the whole window, top bar
        // included.
        return StackPane(main, overlay)
    }

    // Navigates to the item with that id, if there is one.
    fun navigateById(id: String) {
        // Searches every group's items. An unknown id does nothing.
        groups.flatMap { it.items }.find { it.id == id }?.let { navigate(it) }
    }

    fun navigate(item: NavItem, visibleGroups: List<NavGroup>? = null) {
        activeId = item.id
        // item.build runs on each call, so returning to an item creates a new screen instance.
        content.children.setAll(item.build(app, this))
        overlay.isVisible = false // close the drawer when navigating
        // When no list is passed in, as from drawer buttons and navigateById, the groups are
        // filtered again by permission only, without the check for empty groups.
        val vg = visibleGroups ?: groups.filter { g -> g.permission == null || SessionStore.has(g.permission) }
        rebuildNav(vg)
    }

    private fun rebuildNav(visibleGroups: List<NavGroup>) {
        if (!::drawerNav.isInitialized) return
        // The whole list is rebuilt on each navigation; that rebuild is what moves the highlight
        // from the old item to the new one.
        drawerNav.children.setAll(visibleGroups.map { group ->
            VBox().apply {
                padding = Insets(0.0, 0.0, 16.0, 0.0)
                children += Label(group.label.uppercase()).apply {
                    styleClass.add("kicker"); style = "-fx-font-size: 11px;"
                    padding = Insets(6.0, 20.0, 6.0, 20.0)
                }
                children.addAll(group.items.map { item ->
                    Button(item.label).apply {
                        styleClass.add("nav-item")
                        // Only the button whose id equals activeId gets the extra style class.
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
     * The choice depends on ConfigStore.darkTheme alone.
     */
    private fun themeIcon(): String = if (ConfigStore.darkTheme) "\ue518" else "\ue51c"
}
