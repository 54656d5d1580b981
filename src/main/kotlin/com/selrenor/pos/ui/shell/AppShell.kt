/*
 * Builds the main window shown after login: a top bar, an offline banner, a content area that
 * holds one screen at a time, and a drawer overlay listing the screens. Navigation is a fixed
 * table of groups whose items each carry a factory lambda. view() filters that table by
 * SessionStore permissions, draws the drawer through rebuildNav and opens the first visible item.
 * navigate swaps the content child, hides the overlay and redraws the drawer so the active entry
 * is highlighted. The instance fields content, overlay, activeId and drawerNav are shared by these
 * methods, and drawerNav only exists once view() has run.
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
import com.selrenor.pos.ui.outbox.OutboxScreen
import com.selrenor.pos.ui.pos.PosScreen
import com.selrenor.pos.ui.printers.PrintersScreen
import com.selrenor.pos.ui.productos.ProductosScreen
import com.selrenor.pos.ui.reportes.CierresReportScreen
import com.selrenor.pos.ui.reportes.VentasPorPagoScreen
import com.selrenor.pos.ui.reportes.VentasPorProductoScreen
import com.selrenor.pos.update.BuildInfo
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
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

/**
 * App shell: top bar (drawer toggle, brand with branch and version, sync bar, clock, user, theme,
 * logout), offline banner, content area and a navigation drawer shown as an overlay.
 * Navigation groups are filtered by the session's permissions.
 */
class AppShell(private val app: App) {

    /**
     * Describes one drawer entry. The id is stored in activeId and matched by navigateById, and a
     * null permission means every session sees it. build runs on every navigate, so each visit
     * constructs a new screen object from the App and this shell.
     */
    data class NavItem(
        val id: String,
        val label: String,
        val permission: String?,
        val icon: String,
        val build: (App, AppShell) -> Parent,
    )

    /**
     * A non-null group permission that the session lacks removes the whole group before any item
     * is checked. With a null permission, each item is checked on its own.
     */
    data class NavGroup(val label: String, val permission: String?, val items: List<NavItem>)

    /**
     * Holds the current screen as its only child, because navigate replaces the children with
     * setAll rather than adding to them.
     */
    private val content = StackPane()
    /**
     * Starts hidden. The hamburger button shows it, and a click on the dark backdrop or any
     * navigate call hides it again.
     */
    internal val overlay = StackPane().apply { isVisible = false }
    /**
     * Id of the last item passed to navigate. rebuildNav compares it to mark the active button,
     * and it stays null until the first navigation.
     */
    private var activeId: String? = null
    /**
     * Assigned anew on each view() call, so rebuildNav always draws into the drawer of the most
     * recent view.
     */
    private lateinit var drawerNav: VBox

    /**
     * Built once per AppShell, and the labels are read through I.get at that moment. Table order
     * sets both the drawer order and the default screen. Because the operacion group and its pos
     * item have null permissions, "pos" is always the first visible item, so it opens first for
     * every session.
     */
    private val groups = listOf(
        NavGroup(I.get("nav.operacion"), null, listOf(
            NavItem("pos", I.get("nav.pos"), null, Icons.POINT_OF_SALE) { a, s -> PosScreen(a, s).view() },
            NavItem("productos", I.get("nav.productos"), null, Icons.INVENTORY_2) { a, s -> ProductosScreen(a, s).view() },
            NavItem("clientes", I.get("nav.clientes"), null, Icons.PERSON) { a, s -> ClientesScreen(a, s).view() },
        )),
        NavGroup(I.get("nav.catalogo"), "inventory", listOf(
            NavItem("categorias", I.get("nav.categorias"), "inventory", Icons.CATEGORY) { a, s -> CategoriasScreen(a, s).view() },
            NavItem("marcas", I.get("nav.marcas"), "inventory", Icons.LABEL) { a, s -> MarcasScreen(a, s).view() },
        )),
        NavGroup(I.get("nav.caja"), "caja", listOf(
            NavItem("caja-apertura", I.get("nav.caja.apertura"), "caja", Icons.LOCK_OPEN) { a, s -> CajaScreen(a, s, false).view() },
            NavItem("caja-cierre", I.get("nav.caja.cierre"), "caja", Icons.LOCK) { a, s -> CajaScreen(a, s, true).view() },
        )),
        NavGroup(I.get("nav.reportes"), null, listOf(
            NavItem("rep-cierres", I.get("nav.rep.cierres"), "closures_report", Icons.LOCK) { a, _ -> CierresReportScreen(a).view() },
            NavItem("rep-pagos", I.get("nav.rep.pagos"), "sales_report", Icons.POINT_OF_SALE) { a, _ -> VentasPorPagoScreen(a).view() },
            NavItem("rep-productos", I.get("nav.rep.productos"), "sales_report", Icons.INVENTORY_2) { a, _ -> VentasPorProductoScreen(a).view() },
        )),
        NavGroup(I.get("nav.logistica"), "inventory", listOf(
            NavItem("mov-ingreso", I.get("nav.mov.ingreso"), "inventory", Icons.INPUT) { a, s -> MovimientoScreen(a, s, "in").view() },
            NavItem("mov-egreso", I.get("nav.mov.egreso"), "inventory", Icons.OUTPUT) { a, s -> MovimientoScreen(a, s, "out").view() },
        )),
        NavGroup(I.get("nav.config"), null, listOf(
            NavItem("outbox", I.get("nav.outbox"), null, Icons.SYNC) { a, _ -> OutboxScreen(a).view() },
            NavItem("facturacion", I.get("nav.facturacion"), null, Icons.PRINT) { a, _ -> FacturacionScreen(a).view() },
            NavItem("impresoras", I.get("nav.impresoras"), null, Icons.PRINT) { a, _ -> PrintersScreen(a).view() },
        )),
    )

    /**
     * Builds a new scene graph on every call and requires a logged-in session, since it throws if
     * SessionStore.session is null. Each call starts another clock Timeline, which stops once its
     * view leaves the window.
     */
    fun view(): Parent {
        val session = requireNotNull(SessionStore.session)
        // Computed once here and passed to both rebuildNav and the first navigate, so the initial
        // render checks permissions a single time. Later navigate calls recompute the list.
        val visibleGroups = visibleGroups()

        // ── Top bar ─────────────────────────────────────────────────────
        val hamburger = Ui.textButton("").apply {
            graphic = Icons.label(Icons.MENU, 22.0)
            setOnAction { overlay.isVisible = true }
        }
        val brand = HBox(10.0).apply {
            alignment = Pos.CENTER_LEFT
            children += VBox(Label(I.get("brand")).apply { styleClass += "xbold" },
                Ui.muted(session.branchName, "caption"))
            children += Ui.tag("v" + BuildInfo.version)
        }
        val clockTime = Label().apply { styleClass += listOf("xbold", "tnum") }
        val clockDate = Ui.muted("", "caption")
        // The date pattern uses I.locale, so the weekday name follows the app language. The time
        // pattern is 24-hour, giving for example 14:05:09.
        val dateFmt = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", I.locale)
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
        fun tick() {
            val now = LocalDateTime.now()
            clockTime.text = now.format(timeFmt)
            clockDate.text = now.format(dateFmt)
        }
        tick()
        // Ticks once per second. The immediate tick() call above fills the labels before the first
        // frame, so they never show blank for a second. It stops when the clock leaves the window,
        // as at sign-out, and runs again if it comes back.
        Timeline(KeyFrame(Duration.seconds(1.0), { tick() })).apply { cycleCount = Timeline.INDEFINITE; play() }
            .also { t -> clockTime.sceneProperty().addListener { _, _, sc -> if (sc == null) t.stop() else t.play() } }
        val clock = VBox(clockTime, clockDate).apply { alignment = Pos.CENTER_RIGHT }

        val chip = StackPane(Label(session.initials).apply {
            style = "-fx-font-family: 'Archivo ExtraBold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply { style = "-fx-background-color: -accent;"; minWidth = 36.0; minHeight = 36.0; maxWidth = 36.0; maxHeight = 36.0 }
        val userBox = HBox(8.0, chip, VBox(
            Label(session.fullName).apply { styleClass += listOf("bold", "body2") },
            Ui.muted(session.roleLabel, "caption"))).apply { alignment = Pos.CENTER_LEFT }

        val themeButton = Ui.outlined(I.get("shell.theme")).apply {
            graphic = Icons.label(themeIcon(), 16.0)
            // The icon is computed again after Theme.toggle, so it follows ConfigStore.darkTheme
            // as it stands after the switch.
            setOnAction { Theme.toggle(app.scene); graphic = Icons.label(themeIcon(), 16.0) }
        }
        val logoutButton = Ui.textButton(I.get("shell.logout")).apply {
            graphic = Icons.label(Icons.LOGOUT, 16.0)
            setOnAction { app.logout() }
        }

        val syncBar = ProgressBar().apply {
            styleClass += "sync-bar"
            prefWidth = 88.0; minHeight = 6.0; prefHeight = 6.0
            progressProperty().bind(app.syncProgress)
            // Binding managed as well as visible means the bar takes no space in the top bar while
            // no sync is active.
            visibleProperty().bind(app.syncActive)
            managedProperty().bind(app.syncActive)
            Tooltip.install(this, Tooltip(I.get("sync.progress")))
        }

        val topBar = HBox(16.0).apply {
            styleClass += "top-bar"
            alignment = Pos.CENTER_LEFT
            children += hamburger
            children += brand
            // The growing spacer pushes the sync bar, clock, user box and buttons to the right
            // edge.
            val spacer = Ui.spacer(); HBox.setHgrow(spacer, Priority.ALWAYS)
            children += spacer
            children += syncBar
            children += clock
            children += userBox
            children += themeButton
            children += logoutButton
        }

        val offlineBanner = HBox(Label(I.get("offline.banner")).apply {
            style = "-fx-font-family: 'Archivo Bold'; -fx-font-size: 13px; -fx-text-fill: -contrast;"
        }).apply {
            alignment = Pos.CENTER
            padding = Insets(6.0, 16.0, 6.0, 16.0)
            style = "-fx-background-color: -accent;"
            visibleProperty().bind(app.offline)
            // As with the sync bar, the banner collapses fully while app.offline is false, so the
            // content does not shift down by an empty strip.
            managedProperty().bind(app.offline)
        }

        // ── Drawer (overlay) ─────────────────────────────────────────────
        drawerNav = VBox()
        val drawer = VBox().apply {
            styleClass += "drawer"
            // Equal min and max widths hold the drawer at 300 whatever its content.
            maxWidth = 300.0; minWidth = 300.0
            children += VBox(Label(I.get("brand")).apply { styleClass += "xbold" }).apply {
                padding = Insets(18.0, 20.0, 18.0, 20.0)
                style = "-fx-border-color: transparent transparent -divider transparent; -fx-border-width: 0 0 2 0;"
            }
            children += ScrollPane(drawerNav).apply {
                // Fit-to-width stretches the nav buttons across the drawer, and the vertical grow
                // lets the list take all height between the header and the footer.
                isFitToWidth = true; VBox.setVgrow(this, Priority.ALWAYS)
                padding = Insets(12.0, 0.0, 12.0, 0.0)
            }
            children += VBox(8.0,
                Ui.outlined(I.get("sync.refresh")).apply {
                    graphic = Icons.label(Icons.REFRESH, 16.0); maxWidth = Double.MAX_VALUE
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
            }
        }

        rebuildNav(visibleGroups)

        // The backdrop comes first and the drawer second, so the drawer sits on top. Clicks on the
        // drawer do not reach the backdrop's close handler.
        overlay.children.setAll(
            Region().apply {
                style = "-fx-background-color: rgba(0,0,0,0.5);"
                setOnMouseClicked { overlay.isVisible = false }
            },
            drawer,
        )
        // Index 0 is the backdrop Region added just above.
        StackPane.setAlignment(overlay.children[0], Pos.CENTER)
        StackPane.setAlignment(drawer, Pos.CENTER_LEFT)

        val main = BorderPane().apply {
            top = VBox(topBar, offlineBanner)
            center = StackPane(content).apply { padding = Insets(24.0) }
        }
        // When no group is visible, the content area stays empty. Otherwise the first item of the
        // first group opens and reuses the list already computed.
        visibleGroups.firstOrNull()?.items?.firstOrNull()?.let { navigate(it, visibleGroups) }
        // The overlay is stacked after main, so when visible it covers the whole shell, including
        // the top bar.
        return StackPane(main, overlay)
    }

    fun navigateById(id: String) {
        // Searches every group, including ones hidden from this session, and does nothing when no
        // item has the given id.
        groups.flatMap { it.items }.find { it.id == id }?.let { navigate(it) }
    }

    /**
     * activeId is set before rebuildNav so the new entry is drawn highlighted. When visibleGroups
     * is null, the permission filter runs again.
     */
    fun navigate(item: NavItem, visibleGroups: List<NavGroup>? = null) {
        activeId = item.id
        content.children.setAll(item.build(app, this))
        overlay.isVisible = false
        rebuildNav(visibleGroups ?: visibleGroups())
    }

    /**
     * Example: a session holding "sales_report" but not "closures_report" keeps the reportes group
     * with only rep-pagos and rep-productos. A session holding neither empties that group, and
     * takeIf drops it. copy leaves the entries in groups untouched.
     */
    private fun visibleGroups(): List<NavGroup> =
        groups.mapNotNull { g ->
            if (g.permission != null && !SessionStore.has(g.permission)) null
            else g.copy(items = g.items.filter { it.permission == null || SessionStore.has(it.permission) })
                .takeIf { it.items.isNotEmpty() }
        }

    private fun rebuildNav(visibleGroups: List<NavGroup>) {
        // Returns without drawing when navigate is called before view() has created the drawer.
        if (!::drawerNav.isInitialized) return
        // Rebuilds every group header and button from scratch. Each button's handler calls
        // navigate, which calls this method again, so the highlight moves on every click.
        drawerNav.children.setAll(visibleGroups.map { group ->
            VBox().apply {
                padding = Insets(0.0, 0.0, 16.0, 0.0)
                children += Label(group.label.uppercase()).apply {
                    styleClass += "kicker"; style = "-fx-font-size: 11px;"
                    padding = Insets(6.0, 20.0, 6.0, 20.0)
                }
                children += group.items.map { item ->
                    Button(item.label).apply {
                        styleClass += "nav-item"
                        if (item.id == activeId) styleClass += "nav-item-active"
                        graphic = Icons.label(item.icon, 18.0)
                        graphicTextGap = 12.0
                        maxWidth = Double.MAX_VALUE
                        setOnAction { navigate(item) }
                    }
                }
            }
        })
    }

    /**
     * Shows the mode the button will switch to: LIGHT_MODE while the dark theme is on, DARK_MODE
     * otherwise.
     */
    private fun themeIcon(): String = if (ConfigStore.darkTheme) Icons.LIGHT_MODE else Icons.DARK_MODE
}
