/*
 * Tests tray registration with the session's StatusNotifierWatcher and secret storage in the
 * Secret Service, both over the D-Bus session bus. trayItems reads the watcher's registered items,
 * and the tests find a newly registered item as the difference from a set taken before. The menu
 * is read with GetLayout and parsed by layout, and menu events are sent over the bus to check that
 * the right callbacks run. The last test starts NoDesktopMain in a child JVM on a private bus, to
 * check the fallbacks when no watcher or keyring is present.
 */
import com.canonical.dbusmenu
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.kde.StatusNotifierItem
import org.freedesktop.Secret.Service
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * The tray and the session's storage (Secret Service, file fallback). Runs inside stubs/session.sh: a session
 * bus with Debian's StatusNotifierWatcher and an unlocked gnome-keyring.
 */
class TrayTest {
    /**
     * trayItems opens and closes its own bus connection, so other test classes can call it without
     * this class's bus.
     */
    companion object {
        /** Bus names of the tray items the session's watcher holds now. */
        fun trayItems(): Set<String> = DBusConnectionBuilder.forSessionBus().build().use { bus ->
            bus.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
                .Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems").toSet()
        }
    }

    /**
     * One session bus connection per test instance, closed after each test.
     */
    private val bus = DBusConnectionBuilder.forSessionBus().build()

    /** Shown menu entries as (id, label), read with GetLayout like a tray host does. */
    private fun layout(menu: dbusmenu): List<Pair<Int, String>> =
        menu.GetLayout(0, -1, emptyList()).layout.children.map {
            // A struct inside a variant arrives as its fields: (id, properties, children).
            val fields = (it as Variant<*>).value as Array<*>
            // Item properties map names to variants, so the label is unwrapped from its Variant.
            fields[0] as Int to ((fields[1] as Map<*, *>)["label"] as Variant<*>).value as String
        }

    @AfterEach
    fun closeBus() = bus.close()

    @Test
    fun `tray registers with the watcher, serves its menu and runs the callbacks`() {
        val calls = LinkedBlockingQueue<String>()
        val before = trayItems()
        // The callbacks are, in order, activate, exit, connect, disconnect and toggle. Each one
        // records its name in calls.
        val registered = SniTray.tryRegister(
            BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB),
            { calls.add("activate") }, { calls.add("exit") }, { calls.add("connect") },
            { calls.add("disconnect") }, { calls.add("toggle") },
        )
        assertTrue(registered)
        // The watcher holds the item before it answers, so it is listed now.
        val name = (trayItems() - before).single()

        // Reads every property of the item in one GetAll call.
        val props = bus.getRemoteObject(name, "/StatusNotifierItem", Properties::class.java)
            .GetAll("org.kde.StatusNotifierItem")
        assertEquals("vpnpro", props.getValue("Id").value)
        assertEquals("/MenuBar", (props.getValue("Menu").value as DBusPath).path)

        val menu = bus.getRemoteObject(name, "/MenuBar", dbusmenu::class.java)
        val s = strings()
        // While disconnected the menu shows ids 1, 2 and 4, and hides 3.
        assertEquals(listOf(1 to s.trayShowHide, 2 to s.trayConnect, 4 to s.exit), layout(menu))

        val revisions = LinkedBlockingQueue<Long>()
        // Registered before the state change, so the LayoutUpdated signal cannot be missed.
        bus.addSigHandler(dbusmenu.LayoutUpdated::class.java) { revisions.add(it.revision.toLong()) }
        SniTray.updateConnectionState(true)
        // Waits up to 5 s for a layout revision above 1.
        assertTrue(revisions.poll(5, TimeUnit.SECONDS)!! > 1)
        assertEquals(listOf(1 to s.trayShowHide, 3 to s.trayDisconnect, 4 to s.exit), layout(menu))

        // Activate runs the activate callback.
        bus.getRemoteObject(name, "/StatusNotifierItem", StatusNotifierItem::class.java).Activate(0, 0)
        // Events go to every id from 1 to 4, including Connect while it is hidden. The expected
        // order below shows that id 1 toggles, 2 connects, 3 disconnects and 4 exits.
        for (id in 1..4) menu.Event(id, "clicked", Variant(""), UInt32(0))
        // Each poll waits up to 5 s and yields null if nothing came, so a missing callback shows
        // up as null in the compared list.
        val got = List(5) { calls.poll(5, TimeUnit.SECONDS) }
        assertEquals(listOf("activate", "toggle", "connect", "disconnect", "exit"), got)
    }

    @Test
    fun `secrets land in the keyring and come back`() {
        val service = bus.getRemoteObject("org.freedesktop.secrets", "/org/freedesktop/secrets", Service::class.java)
        // Looks for an unlocked keyring item with the given application and id attributes.
        fun inKeyring(id: String) = service.SearchItems(mapOf("application" to "vpnpro", "id" to id)).unlocked.isNotEmpty()
        // The file that secrets fall back to, under XDG_STATE_HOME.
        val fallback = File(System.getenv("XDG_STATE_HOME"), "vpnpro/secrets")

        TokenStore.clear()
        TokenStore.save("jwt-in-keyring")
        assertTrue(inKeyring("jwt"))
        assertFalse(File(fallback, "jwt").exists())
        assertEquals("jwt-in-keyring", TokenStore.load())
        TokenStore.clear()
        assertFalse(inKeyring("jwt"))

        // Reading the private key stores it, and the checks that follow find it in the keyring.
        val key = ClientKeyStore.privateKey.toBase64()
        assertTrue(inKeyring("client-private-key"))
        assertEquals(key, SecretStore.load("client-private-key"))
    }

    @Test
    fun `without watcher or keyring on the bus the tray is off and secrets go to the file`() {
        // A child JVM on a session bus of its own, where neither name is owned.
        val dir = Files.createTempDirectory("vipon-nodesktop").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // dbus-run-session starts a private session bus for the child JVM.
        val pb = ProcessBuilder("dbus-run-session", "--", java, "-cp", System.getProperty("java.class.path"),
            NoDesktopMain::class.java.name, "jwt-in-file").redirectErrorStream(true)
        // Points both XDG dirs at the temporary dir, so the fallback file lands there.
        pb.environment()["XDG_STATE_HOME"] = dir.path
        pb.environment()["XDG_DATA_HOME"] = dir.path
        val proc = pb.start()
        // Reads the output to its end before waitFor, so the child cannot block on a full pipe.
        val out = proc.inputStream.bufferedReader().readText()
        assertEquals(0, proc.waitFor(), out)
        assertTrue(out.contains("registered=false loaded=jwt-in-file"), out)
        // The fallback file holds the token as plain text.
        assertEquals("jwt-in-file", File(dir, "vpnpro/secrets/jwt").readText())
        dir.deleteRecursively()
    }
}

/** Main of the child JVM above. */
object NoDesktopMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Prints the result of registering and the token read back, which the parent checks in its
        // output.
        val registered = SniTray.tryRegister(BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB), {}, {}, {}, {})
        TokenStore.save(args[0])
        println("registered=$registered loaded=${TokenStore.load()}")
        // Ends the JVM with code 0 even if other threads remain.
        System.exit(0)
    }
}
