/*
 * Builds the signed-in window: a top bar with brand, clock, sync progress, user chip, theme toggle
 * and logout, an offline banner, a content area, and a slide-over navigation drawer. Navigation
 * groups are filtered by the session's permissions. view() must run before anything else, because
 * it creates the drawer list that rebuildNav fills and then opens the first visible item. navigate
 * puts the screen built by an item's factory into the content pane, hides the drawer, and rebuilds
 * the drawer buttons so the current one is marked. activeId and drawerNav are the state these
 * calls share.
 */
package com.selrenor.pos.ui.shell

import com.selrenor.pos.App
import com.selrenor.pos.cache.ConfigStore
import com.selrenor.pos.i18n.I
import com.selrenor.pos.session.SessionStore
import com.selrenor.pos.theme.Theme
import com.selrenor.pos.ui.caja.CajaScreen
import com.selrenor.pos.ui.catalog.CategoriasScreen
import com.selrenor.pos.ui.catalog.MarcasScreen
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
import javafx.animation.KeyFrame
import javafx.animation.Timeline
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

class AppShell(private val app: App) {

    /**
     * Holds one child at a time, the current screen; navigate replaces it with setAll rather than
     * adding to it.
     */
    private val content: StackPane = StackPane()
    /**
     * Holds the dimming backdrop and the drawer. It starts hidden, the hamburger shows it, and a
     * backdrop click or any navigation hides it again.
     */
    private val overlay: StackPane = StackPane().apply { isVisible = false }
    /**
     * Id of the item opened last, which rebuildNav compares against to mark a button as active. It
     * stays null until the first navigate.
     */
    private var activeId: String? = null
    /**
     * Stays null until view() runs, so an earlier rebuildNav call returns without doing anything.
     */
    private var drawerNav: VBox? = null

    /**
     * A group whose permission is null is always offered; otherwise SessionStore.has decides. Ids
     * must be distinct, because the active button is found by id alone. For example,
     * "caja-apertura" and "caja-cierre" build the same CajaScreen and differ only by its boolean
     * flag.
     */
    private val groups: List<NavGroup> = listOf(
        NavGroup(I.get("nav.operacion"), null, listOf(
            NavItem("pos", I.get("nav.pos"), null, "\uf17e") { a, s -> PosScreen(a, s).view() },
            NavItem("productos", I.get("nav.productos"), null, "\ue1a1") { a, s -> ProductosScreen(a, s).view() },
            NavItem("clientes", I.get("nav.clientes"), null, "\ue7fd") { a, s -> ClientesScreen(a, s).view() },
        )),
        NavGroup(I.get("nav.catalogo"), "inventory", listOf(
            NavItem("categorias", I.get("nav.categorias"), "inventory", "\ue574") { a, s -> CategoriasScreen(a, s).view() },
            NavItem("marcas", I.get("nav.marcas"), "inventory", "\ue54e") { a, s -> MarcasScreen(a, s).view() },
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
        // requireNotNull throws IllegalArgumentException if no session is stored, so the shell can
        // only be built after sign-in.
        val s = requireNotNull(SessionStore.session)
        // Drops groups the session lacks permission for and groups with no items. For example, a
        // session without "inventory" or "caja" keeps only the operation and config groups.
        val visibleGroups = groups.filter { g ->
            (g.permission == null || SessionStore.has(g.permission)) && g.items.isNotEmpty()
        }

        val hamburger = Ui.textButton("").apply {
            graphic = Icons.label("\ue5d2", 22.0)
            setOnAction { overlay.isVisible = true }
        }
        val brand = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                VBox(Label(I.get("brand")).apply { styleClass.add("xbold") },
                    Ui.muted(s.branchName, "caption")),
                Ui.tag("v${BuildInfo.version}"),
            )
        }
        val clockTime = Label().apply { styleClass.addAll("xbold", "tnum") }
        val clockDate = Ui.muted("", "caption")
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
        val dateFmt = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", I.locale)
        // Updates both labels from one LocalDateTime.now() reading, so the time and the date
        // always come from the same instant.
        fun tick() {
            val now = LocalDateTime.now()
            clockTime.text = now.format(timeFmt); clockDate.text = now.format(dateFmt)
        }
        // Runs once right away so the labels are not blank during the first second before the
        // timeline fires.
        tick()
        // The timeline stops when the clock leaves the window, as at sign-out, and runs again if
        // it comes back.
        Timeline(KeyFrame(Duration.seconds(1.0), { tick() })).apply {
            cycleCount = Timeline.INDEFINITE; play()
        }.also { t -> clockTime.sceneProperty().addListener { _, _, sc -> if (sc == null) t.stop() else t.play() } }
        val clock = VBox(clockTime, clockDate).apply { alignment = Pos.CENTER_RIGHT }
        val chip = StackPane(Label(s.initials).apply {
            style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            style = "-fx-background-color: -accent;"
            setMinSize(36.0, 36.0)
            setMaxSize(36.0, 36.0)
        }
        val userBox = HBox(8.0,
            chip,
            VBox(Label(s.fullName).apply { styleClass.addAll("bold", "body2") },
                Ui.muted(s.roleLabel, "caption"))
        ).apply { alignment = Pos.CENTER_LEFT }
        val themeToggle = Ui.outlined(I.get("shell.theme")).apply {
            graphic = Icons.label(themeIcon(), 16.0)
            setOnAction { Theme.toggle(app.scene); graphic = Icons.label(themeIcon(), 16.0) }
        }
        val logout = Ui.textButton(I.get("shell.logout")).apply {
            graphic = Icons.label("\ue9ba", 16.0); setOnAction { app.logout() }
        }
        // Visibility and layout management are both bound to syncActive, so when no sync is
        // running the bar takes no space in the top bar.
        val syncBar = ProgressBar().apply {
            styleClass.add("sync-bar"); prefWidth = 88.0; minHeight = 6.0; prefHeight = 6.0
            progressProperty().bind(app.syncProgress)
            visibleProperty().bind(app.syncActive); managedProperty().bind(app.syncActive)
            Tooltip.install(this, Tooltip(I.get("sync.progress")))
        }
        val topBar = HBox(16.0).apply {
            styleClass.add("top-bar"); alignment = Pos.CENTER_LEFT
            // The spacer grows to take all spare width, which pushes the sync bar, clock, user box
            // and buttons to the right edge.
            children.addAll(hamburger, brand, Ui.spacer().also { HBox.setHgrow(it, Priority.ALWAYS) },
                syncBar, clock, userBox, themeToggle, logout)
        }
        val offlineBanner = HBox(Label(I.get("offline.banner")).apply {
            style = "-fx-font-family: 'Archivo Bold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            alignment = Pos.CENTER; padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: -accent;"
            // Like the sync bar, the banner collapses completely while app.offline is false.
            visibleProperty().bind(app.offline); managedProperty().bind(app.offline)
        }

        // Drawer panel
        val nav = VBox(); drawerNav = nav
        val drawer = VBox().apply {
            styleClass.add("drawer"); maxWidth = 300.0; minWidth = 300.0
            children.add(VBox(Label(I.get("brand")).apply { styleClass.add("xbold") }).apply {
                padding = Insets(18.0, 20.0, 18.0, 20.0)
                style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 2 0;"
            })
            children.add(ScrollPane(nav).apply {
                isFitToWidth = true; VBox.setVgrow(this, Priority.ALWAYS)
                padding = Insets(12.0, 0.0, 12.0, 0.0)
            })
            children.add(VBox(
                8.0,
                Ui.outlined(I.get("sync.refresh")).apply {
                    graphic = Icons.label("\ue5d5", 16.0); maxWidth = Double.MAX_VALUE
                    setOnAction { app.runSync(true) }
                },
                Ui.textButton(I.get("update.check")).apply {
                    maxWidth = Double.MAX_VALUE; setOnAction { app.checkForUpdates(true) }
                },
                Ui.muted(I.get("update.version", BuildInfo.version), "caption"),
                Ui.muted(I.get("brand.footer").uppercase(), "caption"),
            ).apply {
                padding = Insets(14.0, 20.0, 14.0, 20.0)
                style = "-fx-border-color: -divider transparent transparent transparent; -fx-border-width: 2 0 0 0;"
            })
        }
        // activeId is still null at this point, so no button is marked yet; the navigate call
        // below rebuilds the list with the first item highlighted.
        rebuildNav(visibleGroups)
        // The backdrop goes first so the drawer is drawn above it. Clicks on the drawer reach the
        // drawer, and clicks outside it hit the backdrop and close the overlay.
        overlay.children.setAll(Region().apply {
            style = "-fx-background-color: rgba(0,0,0,0.5);"
            setOnMouseClicked { overlay.isVisible = false }
        }, drawer)
        // Index 0 is the backdrop Region added just above.
        StackPane.setAlignment(overlay.children[0], Pos.CENTER)
        StackPane.setAlignment(drawer, Pos.CENTER_LEFT)

        val main = BorderPane().apply {
            top = VBox(topBar, offlineBanner)
            center = StackPane(content).apply { padding = Insets(24.0) }
        }
        // Opens the first item of the first visible group, "pos" when the operation group is
        // shown. With no visible groups the content area stays empty. It passes visibleGroups so
        // the drawer uses the same filtered list.
        visibleGroups.firstOrNull()?.items?.firstOrNull()?.let { navigate(it, visibleGroups) }
        // The overlay is added after main, so when it is visible it covers the whole window.
        return StackPane(main, overlay)
    }

    /**
     * Reads ConfigStore.darkTheme each time it is called, so calling it after Theme.toggle shows
     * the glyph for the new theme.
     */
    private fun themeIcon(): String =
        if (ConfigStore.darkTheme) "\ue518" else "\ue51c"

    /**
     * Sets activeId before rebuilding so the highlight matches the new screen. Each call builds a
     * fresh screen through the item's factory; the shell keeps nothing from the previous one.
     */
    fun navigate(item: NavItem, visibleGroups: List<NavGroup>? = null) {
        activeId = item.id
        content.children.setAll(item.build(app, this))
        overlay.isVisible = false
        // Drawer buttons call this without a list, so it filters again by permission only. Every
        // declared group has items, so the result matches the list view() computed.
        rebuildNav(visibleGroups ?: groups.filter { g ->
            (g.permission == null || SessionStore.has(g.permission))
        })
    }

    /**
     * Rebuilds every group header and button from scratch on each call instead of moving the
     * active style class between existing buttons.
     */
    private fun rebuildNav(visibleGroups: List<NavGroup>) {
        val nav = drawerNav ?: return
        nav.children.setAll(visibleGroups.map { g ->
            VBox().apply {
                padding = Insets(0.0, 0.0, 16.0, 0.0)
                children.add(Label(g.label.uppercase()).apply {
                    styleClass.add("kicker"); style = "-fx-font-size: 11px;"
                    padding = Insets(6.0, 20.0, 6.0, 20.0)
                })
                children.addAll(g.items
                    .map { item ->
                        Button(item.label).apply {
                            styleClass.add("nav-item")
                            if (item.id == activeId) styleClass.add("nav-item-active")
                            graphic = Icons.label(item.icon, 18.0); graphicTextGap = 12.0
                            maxWidth = Double.MAX_VALUE
                            // Calls navigate without visibleGroups, so the list is filtered again
                            // on each click.
                            setOnAction { navigate(item) }
                        }
                    })
            }
        })
    }
}
