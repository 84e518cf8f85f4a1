import com.canonical.dbusmenu
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.types.UInt32
import org.kde.StatusNotifierWatcher

/**
 * StatusNotifierItem tray integration over raw D-Bus.
 *
 * Installs the tray icon image into the XDG icon theme (`installTrayIconIntoHicolorTheme`)
 * so hosts can look it up by `IconName`, exports the item and its
 * com.canonical.dbusmenu right-click menu, and registers with the
 * StatusNotifierWatcher.
 */
object SniTray {
    /**
     * Set before anything else can fail, so the catch blocks can close a half-built connection.
     */
    private var connection: DBusConnection? = null

    // The right-click menu (a separate com.canonical.dbusmenu object) and the
    // revision we report to the shell so it knows to re-fetch the layout.
    private var menuItem: MenuTrayItem? = null
    private var menuRevision = 1L

    /** Update the tray menu's connection state and tell the shell its menu
     * changed by announcing a new layout revision. Does nothing if the tray
     * item isn't registered. */
    fun updateConnectionState(connected: Boolean) {
        // Silently does nothing before registration or after a failed one, because both fields are
        // still null.
        val item = menuItem ?: return
        val conn = connection ?: return
        item.setConnected(connected)
        // Must keep rising past the revision 1 sent at registration; the first update announces 2.
        menuRevision += 1
        // Only the menu layout changes here, announced with `LayoutUpdated`
        // on the dbusmenu interface.
        conn.sendMessage(dbusmenu.LayoutUpdated(MenuTrayItem.OBJECT_PATH, UInt32(menuRevision), 0))
    }

    /**
     * Try to register the tray item. Returns false (and closes the D-Bus
     * connection) on any failure, e.g. no StatusNotifierWatcher on the
     * session bus.
     */
    fun tryRegister(
        icon: BufferedImage,
        onActivate: () -> Unit,
        onExit: () -> Unit,
        onConnect: () -> Unit,
        onDisconnect: () -> Unit,
        onSecondaryActivate: () -> Unit = onActivate,
        onContextMenu: (Int, Int) -> Unit = { _, _ -> onActivate() },
    ): Boolean = try {
        val conn = DBusConnectionBuilder.forSessionBus().build()
        connection = conn

        // If the icon cannot be installed the item is still registered, with an empty IconName.
        val iconName = installTrayIconIntoHicolorTheme(icon) ?: ""
        val item = SniTrayItem(iconName, onActivate, onSecondaryActivate, onContextMenu)
        conn.exportObject(SniTrayItem.OBJECT_PATH, item)

        // com.canonical.dbusmenu — where the item's Menu property points for
        // the right-click menu.
        val menu = MenuTrayItem(iconName, onSecondaryActivate, onConnect, onDisconnect, onExit)
        conn.exportObject(MenuTrayItem.OBJECT_PATH, menu)
        menuItem = menu

        // The final false turns off autostart, so a missing watcher fails here instead of being
        // launched.
        val watcher = conn.getRemoteObject(
            "org.kde.StatusNotifierWatcher",
            "/StatusNotifierWatcher",
            StatusNotifierWatcher::class.java,
            false,
        )
        // Only the unique bus name is sent; the watcher then looks for the item at the
        // conventional /StatusNotifierItem path it was exported at.
        watcher.RegisterStatusNotifierItem(conn.uniqueName)

        // Advertise layout revision 1 so the shell knows to fetch the menu.
        conn.sendMessage(dbusmenu.LayoutUpdated(MenuTrayItem.OBJECT_PATH, UInt32(1L), 0))

        true
    } catch (e: DBusException) {
        DevLog.event("SniTray registration failed: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
        connection?.close()
        connection = null
        false
    } catch (e: Exception) {
        DevLog.event("SniTray registration failed: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
        connection?.close()
        connection = null
        false
    }

}

/**
 * Installs `icon` as `hicolor/<size>x<size>/apps/<name>.png` under the XDG
 * data home, so icon-theme-based SNI hosts can find it by name. Returns the
 * name to put in the SNI `IconName` property, or null on failure.
 */
private fun installTrayIconIntoHicolorTheme(icon: BufferedImage, name: String = "vpnpro-tray"): String? = try {
    val dataHome = System.getenv("XDG_DATA_HOME")
        ?: File(System.getProperty("user.home"), ".local/share").path
    // Only the width is used, so the folder name assumes a square image.
    val size = icon.width
    val dir = File(dataHome, "icons/hicolor/${size}x${size}/apps").also { it.mkdirs() }
    val file = File(dir, "$name.png")
    val newBytes = ByteArrayOutputStream().use { out ->
        ImageIO.write(icon, "png", out)
        out.toByteArray()
    }
    // Identical bytes skip both the rewrite and the cache refresh on later starts.
    val unchanged = file.exists() && file.readBytes().contentEquals(newBytes)
    if (!unchanged) {
        file.writeBytes(newBytes)
        // Best-effort: a missing or failing icon cache tool is ignored.
        try {
            // Blocks until the tool exits; -f forces a rebuild and -t tolerates a theme without
            // index.theme.
            ProcessBuilder("gtk-update-icon-cache", "-f", "-t", File(dataHome, "icons/hicolor").path)
                .redirectErrorStream(true).start().waitFor()
        } catch (e: Exception) {
        }
    }
    name
} catch (e: Exception) {
    DevLog.event("installTrayIconIntoHicolorTheme failed: ${e.javaClass.simpleName}: ${e.message}")
    null
}
