import com.canonical.dbusmenu
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Start, tray, restart and quit with the program run as its own process (MainKt, the launcher's main) in the
// session of stubs/session.sh, against the daemon stand-in started the program's way (pkexec -> systemctl stand-ins).
class StartTest {
    companion object {
        fun systemctl(verb: String) = ProcessBuilder("systemctl", verb, "vipon-dev.service").inheritIO().start().waitFor()

        // The daemon a started program brought up does not outlive the tests.
        @JvmStatic @AfterAll
        fun stopDaemon() { systemctl("stop") }
    }

    private val dir = Files.createTempDirectory("vipon-start").toFile()
    private val apps = mutableListOf<Process>()
    private val devLog get() = File(dir, "state/vpnpro/dev.log").let { if (it.exists()) it.readText() else "" }

    /** Starts the program with its own XDG state, data and config dirs under [dir]. */
    private fun startApp(): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainKt")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "out.txt")))
        for (d in listOf("state", "data", "config")) pb.environment()["XDG_${d.uppercase()}_HOME"] = File(dir, d).path
        pb.environment()["VIPON_ENV"] = "dev"
        return pb.start().also { apps += it }
    }

    /** Bus name of the first tray item the watcher holds that is not one of [seen]. */
    private fun trayAfter(seen: Set<String>): String {
        var name: String? = null
        ConnectTest.waitFor("tray registration", 60) {
            name = (TrayTest.trayItems() - seen).firstOrNull()
            name != null
        }
        return name!!
    }

    @AfterEach
    fun tearDown() {
        apps.forEach { it.destroyForcibly().waitFor() }
        dir.deleteRecursively()
    }

    @Test
    fun `start brings the daemon up through pkexec, registers the tray, and a second start exits`() {
        systemctl("stop")
        val seen = TrayTest.trayItems()
        val app = startApp()
        ConnectTest.waitFor("the UI", 60) { "entering application{}" in devLog }
        val log = devLog
        assertTrue("requesting systemd start via pkexec" in log && "ensureRunning failed" !in log, log)
        SocketChannel.open(UnixDomainSocketAddress.of("/run/vipon-dev/vpnprod.sock")).close()
        trayAfter(seen)

        val second = startApp()
        assertTrue(second.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, second.exitValue())
        assertTrue("Another instance is already running" in devLog)
        assertTrue(app.isAlive)
    }

    @Test
    fun `an existing tunnel is found on start, tray Show-Hide keeps it running, Exit turns the tunnel off and quits`() {
        // The tunnel's one server: a live loopback listener as its endpoint.
        val exit = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (runCatching { exit.accept().close() }.isSuccess) Unit }
        fun key() = Base64.getEncoder().encodeToString(Random.nextBytes(32))
        val server = ServerInfo(id = "s1", publicKey = key(), interfaceName = "vpnpro0", ip = "10.0.0.2",
            endpoint = "127.0.0.1:${exit.localPort}")
        val config = buildMultiExitConfigText(listOf(server), emptyMap(), key()).first
        try {
            val h = runBlocking {
                assertEquals(0, VpnDaemonClient.createInterface("vpnpro0", config, false))
                VpnDaemonClient.turnOn("vpnpro0", 0, config, null, "")
            }
            assertTrue(h >= 0)
            val seen = TrayTest.trayItems()
            val app = startApp()
            val name = trayAfter(seen)
            assertTrue("Found existing daemon tunnel on startup, handle=$h" in devLog, devLog)

            DBusConnectionBuilder.forSessionBus().build().use { bus ->
                val menu = bus.getRemoteObject(name, "/MenuBar", dbusmenu::class.java)
                // The found tunnel is Connected, so the menu offers Disconnect (id 3), not Connect (id 2).
                fun ids() = menu.GetLayout(0, -1, emptyList()).layout.children.map { ((it as Variant<*>).value as Array<*>)[0] }
                ConnectTest.waitFor("Disconnect in the tray menu") { ids() == listOf(1, 3, 4) }
                repeat(2) { menu.Event(1, "clicked", Variant(""), UInt32(0)) }
                Thread.sleep(1000)
                assertTrue(app.isAlive)
                // The program may end before it answers the call.
                runCatching { menu.Event(4, "clicked", Variant(""), UInt32(0)) }
                assertTrue(app.waitFor(30, TimeUnit.SECONDS))
            }
            assertEquals(0, app.exitValue())
            assertTrue("turnOff called (quit)" in devLog, devLog)
            assertEquals(-1, runBlocking { VpnDaemonClient.getActiveHandle() })
        } finally {
            exit.close()
            runBlocking { VpnDaemonClient.destroyInterface("vpnpro0") }
        }
    }
}
