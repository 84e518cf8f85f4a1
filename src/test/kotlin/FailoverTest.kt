/*
 * Tests the settings peer actions, auto-reconnect, failover to live servers and the
 * launch-at-login switch against the API and daemon processes that ConnectTest starts. Each test
 * passes the class's Compose states (busy, status, dialogError) into the connect functions, and
 * reads the results from the shared tunnelHandle and activePeers. tearDown turns off the tunnel
 * and clears both after every test. Routes are checked in the daemon's own config text through
 * allowedIps. The failover test runs periodicPeerCheck on a virtual clock, while connects run on
 * real threads and are awaited by polling busy.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

// Settings peers, auto-reconnect, failover and launch at login, against the stand-ins as ConnectTest starts them.
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class FailoverTest {
    companion object {
        /**
         * Succeeds only if a TCP connection to the port of getBaseUrl opens, so true means
         * something still listens on the API port.
         */
        private fun apiUp() = runCatching { Socket("127.0.0.1", URI(getBaseUrl()).port).close() }.isSuccess

        // ConnectTest.stop does not wait for its stand-in to go.
        @JvmStatic @BeforeAll fun start() { ConnectTest.waitFor("API port free") { !apiUp() }; ConnectTest.start() }

        /**
         * Waits for the API port to close after ConnectTest.stop, so that a later test class can
         * start its own API on the same port.
         */
        @JvmStatic @AfterAll fun stop() {
            ConnectTest.stop()
            ConnectTest.waitFor("API port free") { !apiUp() }
            // The daemon stand-in that connect started (pkexec -> systemctl) goes too.
            ProcessBuilder("systemctl", "stop", "vipon-dev.service").inheritIO().start().waitFor()
        }
    }

    /**
     * A real dispatcher, so connect proceeds on its own threads while the test polls busy through
     * waitFor.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val busy = mutableStateOf(false)
    private val status = mutableStateOf<ConnStatus>(ConnStatus.Disconnected)
    private val dialogError = mutableStateOf<String?>(null)

    /**
     * Passes 40 as the second argument of ConnectTest.waitFor for every wait in this class.
     */
    private fun waitFor(what: String, ok: () -> Boolean) = ConnectTest.waitFor(what, 40, ok)

    /**
     * dialogError is the assertion message, so a failed connect reports the error text it left.
     */
    private fun assertConnected() = assertEquals(ConnStatus.Connected(tunnelHandle), status.value, dialogError.value)

    private fun connectAndWait() {
        Thread.sleep(600) // one connect/disconnect per 500 ms
        connect(scope, busy, status, mutableStateOf(false), dialogError, mutableStateOf(0), mutableStateOf(false))
        waitFor("connect") { !busy.value }
        assertConnected()
    }

    /** The daemon's AllowedIPs per peer key (hex). */
    private fun allowedIps() = runBlocking { VpnDaemonClient.getConfig(tunnelHandle) }!!.split("public_key=").drop(1)
        .associate { p -> p.substringBefore('\n') to p.lines().filter { it.startsWith("allowed_ip=") }.map { it.substringAfter('=') } }

    /**
     * The server API answers this request with HTTP 200 when it marks the server as down.
     */
    private fun serverDown(id: String) = assertEquals(200, ConnectTest.stubPost("/_stub/servers/$id/down"))

    /**
     * Uses the stored token, so it throws if no token is saved, and getOrThrow rethrows any fetch
     * failure.
     */
    private fun apiServerIds() = runBlocking { ServersClient.fetch(TokenStore.load()!!) }.getOrThrow().map { it.id }

    /** Runs the scope on its virtual clock until [ok]; the clock moves only while no daemon request awaits its
     *  reply (that wait's 30 s timeout runs on the same clock). */
    private fun TestScope.runUntil(what: String, ok: () -> Boolean) = waitFor(what) {
        // Runs every task that is due now before the clock may move.
        testScheduler.runCurrent()
        // Each poll moves the clock 2 s. For example, a 30 s daemon timeout could expire after 15
        // idle polls, and that would happen while the daemon reply is still in flight without the
        // pending check.
        if (VpnDaemonClient.pending.isEmpty()) testScheduler.advanceTimeBy(2_000)
        ok()
    }

    @AfterEach
    fun tearDown() {
        // A negative handle means no tunnel is up, so there is nothing to turn off.
        if (tunnelHandle >= 0) runBlocking { VpnDaemonClient.turnOff(tunnelHandle) }
        tunnelHandle = -1
        activePeers.clear()
    }

    @Test
    fun `auto-reconnect counts 3, 2, 1 and then connects, only after a connected session`() {
        val countdown = mutableStateOf<Int?>(null)
        val autoReconnect: suspend () -> Unit = {
            autoReconnectCountdown(mutableStateOf(true), countdown, scope, busy, status, mutableStateOf(false), dialogError, mutableStateOf(0), mutableStateOf(false))
        }
        WasConnectedStore.save(false)
        // With no saved connected session, autoReconnect returns at once: the virtual clock stays
        // at 0 and no countdown starts.
        runTest { autoReconnect(); assertEquals(0L, currentTime) }
        assertEquals(ConnStatus.Disconnected, status.value)

        WasConnectedStore.save(true)
        // Keeps this connect 600 ms after any connect or disconnect in the previous test.
        Thread.sleep(600)
        runTest {
            // Launched so that the loop below can step the virtual clock. The countdown reads 3 at
            // 0 ms, 2 at 1000 ms and 1 at 2000 ms. At 3000 ms it is cleared and connect starts on
            // the real scope.
            launch { autoReconnect() }
            for (n in 3 downTo 1) {
                runCurrent()
                assertEquals(n, countdown.value)
                advanceTimeBy(1_000)
            }
            runCurrent()
            assertNull(countdown.value)
        }
        // connect runs on the real scope, so it is awaited in real time after runTest returns.
        waitFor("connect") { !busy.value }
        assertConnected()
    }

    @Test
    fun `dead peers are demoted or handed over and replaced, then the failover trigger reconnects`() {
        connectAndWait()
        // The destructuring needs at least three active peers. The first peer is the default exit
        // after connect.
        val (de, nl, us) = activePeers.toList()
        val trigger = mutableStateOf(0)
        // A separate TestScope, so the check loop's delays run on a virtual clock that runUntil
        // drives.
        val loop = TestScope()
        loop.launch { periodicPeerCheck(loop, mutableStateOf(true), trigger) }
        // A dead extra exit stays a peer routing nothing, and its zone's server is replaced.
        serverDown(nl.server.id)
        // The loop bumps trigger once per handled dead server, so a value of 1 marks the nl case
        // as done.
        loop.runUntil("nl demoted and replaced") { trigger.value == 1 }
        assertEquals(listOf("0.0.0.0/32"), allowedIps()[nl.publicKeyHex])
        assertTrue(de.isDefault && !nl.isDefault && nl in activePeers)
        // The replaced server is gone from the API's server list.
        assertTrue(nl.server.id !in apiServerIds())
        // A dead default exit hands all traffic to the other live one (nl awaits its replacement).
        serverDown(de.server.id)
        loop.runUntil("de handed over and replaced") { trigger.value == 2 }
        // Stops the loop before the route checks, so no further check can change the routes.
        loop.cancel()
        assertEquals(listOf("0.0.0.0/32"), allowedIps()[de.publicKeyHex])
        assertEquals(listOf("0.0.0.0/0"), allowedIps()[us.publicKeyHex])
        assertTrue(us.isDefault && !de.isDefault)
        // Polls a real connectivity check until traffic passes through the new default exit.
        waitFor("traffic through us") { checkTunnelConnectivity() }

        // The trigger's full reconnect: a new tunnel through the replacement servers.
        val old = tunnelHandle
        runBlocking { reconnectAfterFailover(trigger, scope, busy, status, dialogError, mutableStateOf(false), mutableStateOf(0), mutableStateOf(false)) }
        waitFor("reconnect") { !busy.value }
        assertConnected()
        // The reconnect builds a new tunnel, so the daemon hands out a different handle.
        assertNotEquals(old, tunnelHandle)
        // activePeers follows the API's current server list in the same order.
        assertEquals(apiServerIds(), activePeers.map { it.server.id })
    }

    @Test
    fun `settings peer actions select, remove and add back a peer`() {
        connectAndWait()
        val (de, nl, us) = activePeers.toList()
        // Kept so that the routes after removing and adding the peer back can be compared with the
        // original ones.
        val usRoutes = allowedIps()[us.publicKeyHex]
        // Each action returns a function that takes a server IP. Selecting a peer gives it both
        // default routes and leaves the old default with the /32 route.
        selectPeerAction()(nl.server.ip)
        waitFor("nl default") { nl.isDefault && !de.isDefault }
        assertEquals(listOf("0.0.0.0/0", "::/0"), allowedIps()[nl.publicKeyHex])
        assertEquals(listOf("0.0.0.0/32"), allowedIps()[de.publicKeyHex])

        removePeerAction()(us.server.ip)
        waitFor("us removed") { us !in activePeers }
        // A removed peer stays in the daemon's config with the /32 route only.
        assertEquals(listOf("0.0.0.0/32"), allowedIps()[us.publicKeyHex])
        addPeerAction()(us.server.ip)
        // Adding the peer back brings activePeers back to three.
        waitFor("us added") { activePeers.size == 3 }
        assertEquals(usRoutes, allowedIps()[us.publicKeyHex])
    }

    @Test
    fun `launch at login switch writes and removes the autostart entry`() = runComposeUiTest {
        // Here the dialog's content can miss a state change made by its effects; a new code recomposes it each wait.
        val code = mutableStateOf(0)
        // Bumps code on every poll, and waits up to 10 s until ok holds.
        val until = { ok: () -> Boolean -> waitUntil(timeoutMillis = 10_000) { code.value++; ok() } }
        // Deleted first, so the file only exists if the switch wrote it.
        val entry = File(System.getenv("XDG_CONFIG_HOME"), "autostart/vipon.desktop").apply { delete() }
        // code.value goes in as a parameter, so each bump forces the dialog to recompose.
        setContent { ProfileDialog(true, "${code.value}", SettingsDialogData("Linux", null, null) {}, { null }, {}, {}) }
        // Waits until the switch is enabled before clicking it.
        until { onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNode(isToggleable()).performClick()
        until { onAllNodes(isOn()).fetchSemanticsNodes().isNotEmpty() }
        assertTrue("Exec=/opt/vipon/bin/vipon --minimized" in entry.readLines())
        onNode(isToggleable()).performClick()
        // Switching off removes the entry file.
        until { !entry.exists() }
    }
}
