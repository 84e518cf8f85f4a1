/*
 * Drives the program's connect, disconnect and daemon client against the daemon stub on a Unix
 * socket and the API stub on port 18080. The companion start launches the API stub only if nothing
 * already listens on that port. It then logs in a new account with the stored client key and saves
 * the token. The tests share one scope and the Compose states they pass to connect and disconnect.
 * They change global stores, the daemon stub's failure switches and even the socket itself, and
 * put them back in finally blocks. tearDown turns off any tunnel a test left open.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.cynorio.parser.crypto.Key
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// Connect, disconnect and the connect modes through the program's own connect/disconnect, against
// stubs/vpnprod_daemon.py (started the way the program starts it: pkexec -> systemctl stand-ins) and
// stubs/api_server.py on 127.0.0.1:18080.
class ConnectTest {
    companion object {
        /**
         * The socket path used for raw requests to the daemon and bound by the fake server in the
         * retry test.
         */
        private const val SOCK = "/run/vipon-dev/vpnprod.sock"
        /**
         * Stays null when a stub was already running, so stop only destroys a process this class
         * started.
         */
        private var api: Process? = null

        @JvmStatic @BeforeAll
        fun start() {
            // A refused connection means no stub is listening yet.
            if (runCatching { Socket("127.0.0.1", 18080).close() }.isFailure) {
                api = ProcessBuilder("/usr/bin/python3", "stubs/api_server.py", "--port", "18080").inheritIO().start()
                waitFor("api stand-in") { runCatching { Socket("127.0.0.1", 18080).close() }.isSuccess }
            }
            val login = runBlocking {
                // A null code creates a new account. The public key is the stored client key, so
                // the config the daemon receives can be checked against it.
                AuthClient.login(null, DeviceIdStore.id, ApplicationIdStore.id, ClientKeyStore.publicKey.toBase64(), "test")
            }.getOrThrow()
            TokenStore.save(login.token)
        }

        @JvmStatic @AfterAll
        fun stop() { api?.destroy() }

        /** A test control of the API stand-in; gives the HTTP status. */
        fun stubPost(path: String, body: String = "{}") = (URI(getBaseUrl() + path).toURL().openConnection() as HttpURLConnection)
            .run { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) }; responseCode }

        /**
         * Polls every 50 ms until ok() is true. Past the deadline, check throws
         * IllegalStateException; for example, 10 s gives a deadline of 10 000 ms from now.
         */
        fun waitFor(what: String, seconds: Int = 10, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (!ok()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(50)
            }
        }
    }

    /**
     * Shared by all tests and never cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val busy = mutableStateOf(false)
    private val status = mutableStateOf<ConnStatus>(ConnStatus.Disconnected)
    private val dialogError: MutableState<String?> = mutableStateOf(null)

    private fun connectAndWait() {
        Thread.sleep(600) // connect/disconnect let one toggle through per 500 ms
        // Cleared so the assertion after each call sees only that attempt's error.
        dialogError.value = null
        connect(scope, busy, status, mutableStateOf(false), dialogError, mutableStateOf(0), mutableStateOf(false))
        // busy going back to false marks the end of the attempt; up to 40 s is allowed.
        waitFor("connect", 40) { !busy.value }
    }

    private fun disconnectAndWait() {
        Thread.sleep(600)
        disconnect(scope, busy, status, dialogError)
        waitFor("disconnect") { !busy.value }
    }

    /** One raw request to whatever listens on the daemon socket. */
    private fun daemonCall(method: String, params: String): String =
        SocketChannel.open(UnixDomainSocketAddress.of(SOCK)).use { ch ->
            ch.write(ByteBuffer.wrap("{\"id\":1,\"method\":\"$method\",\"params\":$params}\n".toByteArray()))
            // Exactly one request line goes out and one reply line is read. use closes the channel
            // afterwards.
            Channels.newInputStream(ch).bufferedReader().readLine()
        }

    /** Stops the daemon stand-in and waits until the client has seen its connection end. */
    private fun stopDaemon() {
        ProcessBuilder("systemctl", "stop", "vipon-dev.service").inheritIO().start().waitFor()
        // A null channel means the client has seen end of stream on its connection.
        waitFor("client to drop the daemon connection") { VpnDaemonClient.channel == null }
    }

    @AfterEach
    fun tearDown() {
        // A handle of 0 or more means a tunnel is still up; -1 means none.
        if (tunnelHandle >= 0) runBlocking { VpnDaemonClient.turnOff(tunnelHandle) }
        tunnelHandle = -1
    }

    @Test
    fun `key derives the RFC 7748 X25519 public key and rejects what does not parse`() {
        val alice = HexFormat.of().parseHex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
        // The fixed scalar goes through base64 first, so fromBase64 is exercised too; the derived
        // key must equal the expected hex exactly.
        val pub = Key.generatePublicKey(Key.fromBase64(Base64.getEncoder().encodeToString(alice)))
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", pub.toHex())
        assertNull(Key.fromBase64("not a key"))
        // A valid base64 string of only 31 bytes is rejected just as non-base64 text is.
        assertNull(Key.fromBase64(Base64.getEncoder().encodeToString(ByteArray(31))))
    }

    @Test
    fun `connect sends the multi-exit config, routes by-list sites, and disconnect turns it off`() {
        // By-list mode with only these sites, and a single site, localhost, so the exact host
        // route can be checked.
        onConnectModeChanged(ConnectMode.ByList)
        onSitesListModeChanged(SitesListMode.OnlyThese)
        SitesStore.save(listOf(SiteInfo("s1", "localhost")))
        try {
            connectAndWait()
            assertEquals(ConnStatus.Connected(tunnelHandle), status.value, dialogError.value)

            // The daemon's uapi view of what connect sent: our key, then one peer per server in order.
            val uapi = runBlocking { VpnDaemonClient.getConfig(tunnelHandle) }!!.lines()
            // The daemon reports the private key in hex. Deriving the public key from it must
            // match the stored client key, which proves connect sent the right key.
            val priv = HexFormat.of().parseHex(uapi.first { it.startsWith("private_key=") }.substringAfter('='))
            val derived = Key.generatePublicKey(Key.fromBase64(Base64.getEncoder().encodeToString(priv)))
            assertEquals(ClientKeyStore.publicKey.toBase64(), derived.toBase64())
            // Each chunk after a public_key= line is one peer: its first line is the hex key, and
            // its allowed_ip lines are that peer's ranges.
            val peers = uapi.joinToString("\n").split("public_key=").drop(1)
                .map { p -> p.substringBefore('\n') to p.lines().filter { it.startsWith("allowed_ip=") }.map { it.substringAfter('=') } }
            val servers = ServerListStore.load()
            val ranges = runBlocking { BypassRangesClient.fetch(TokenStore.load()!!) }.getOrThrow().zones.associate { it.zone to it.ranges }
            assertTrue(servers.size >= 2)
            // The peers must appear in the same order as the stored server list.
            assertEquals(servers.map { Key.fromBase64(it.publicKey).toHex() }, peers.map { it.first })
            // The first peer carries all IPv4 and IPv6 traffic.
            assertEquals(listOf("0.0.0.0/0", "::/0"), peers[0].second)
            // Peer i + 1 matches server i + 1 of the list, so every later peer carries exactly its
            // zone's ranges.
            servers.drop(1).forEachIndexed { i, s -> assertEquals(ranges[s.zone], peers[i + 1].second) }

            // By list, only these: the sites' addresses as host routes on the tunnel.
            val routes = runBlocking { VpnDaemonClient.debugSnapshot() }.lines()
                .first { it.startsWith("routes vpnpro0: ") }.substringAfter(": ").split(",")
            assertTrue("127.0.0.1/32" in routes, routes.toString())
            assertTrue(routes.all { it.endsWith("/32") || it.endsWith("/128") }, routes.toString())

            disconnectAndWait()
            assertEquals(ConnStatus.Disconnected, status.value)
            // A handle of -1 means the daemon has no active tunnel.
            assertEquals(-1, runBlocking { VpnDaemonClient.getActiveHandle() })
        } finally {
            // Switches back to Smart even when an assertion fails, so other tests start from the
            // default mode.
            onConnectModeChanged(ConnectMode.Smart)
        }
    }

    @Test
    fun `interface, turnOn and service start failures give their dialogs`() {
        // The daemon must already be up for stubSetFail to reach it.
        runBlocking { VpnDaemonClient.ensureRunning() }
        try {
            // Makes the stub fail createInterface. The status must then be InterfaceFailed(-5),
            // and the dialog must show the same text as that status.
            daemonCall("stubSetFail", "{\"methods\":\"createInterface\"}")
            connectAndWait()
            assertEquals(ConnStatus.InterfaceFailed(-5), status.value)
            assertEquals(text(ConnStatus.InterfaceFailed(-5)), dialogError.value)

            daemonCall("stubSetFail", "{\"methods\":\"turnOn\"}")
            connectAndWait()
            assertEquals(ConnStatus.VpnFailed(-5), status.value)
            assertEquals(text(ConnStatus.VpnFailed(-5)), dialogError.value)
            // The interface made before the failed turnOn is destroyed again.
            assertTrue("interface vpnpro0" !in runBlocking { VpnDaemonClient.debugSnapshot() })
        } finally {
            // An empty method list clears every failure switch.
            daemonCall("stubSetFail", "{\"methods\":\"\"}")
        }

        // No daemon and the authorization prompt dismissed.
        stopDaemon()
        // Created empty in XDG_STATE_HOME and deleted in the finally block; while it exists,
        // ensureRunning must throw VpnServiceStartFailedException.
        val deny = File(System.getenv("XDG_STATE_HOME"), "pkexec-stub-deny").apply { parentFile.mkdirs(); writeText("") }
        try {
            val e = assertThrows<VpnServiceStartFailedException> { runBlocking { VpnDaemonClient.ensureRunning() } }
            connectAndWait()
            assertEquals(ConnStatus.Disconnected, status.value)
            // The message of the exception caught above builds the expected dialog text.
            assertEquals(strings().cannotStartServiceReason(e.message), dialogError.value)
        } finally {
            deny.delete()
        }
    }

    @Test
    fun `no servers, and a dead server that cannot be replaced, give their dialogs`() {
        val token = TokenStore.load()!!
        // With no servers and no token, connect can only report that no servers are available.
        ServerListStore.clear()
        TokenStore.clear()
        connectAndWait()
        assertEquals(strings().noServersAvailable, dialogError.value)

        // The cached default server stops answering, and with every token expired no replacement can be asked for.
        TokenStore.save(token)
        ServerListStore.save(runBlocking { ServersClient.fetch(token) }.getOrThrow())
        // The first stored server is used as the default and is marked down.
        stubPost("/_stub/servers/${ServerListStore.load().first().id}/down")
        stubPost("/_stub/expire-tokens", "{\"refresh\": true}")
        connectAndWait()
        assertEquals(ConnStatus.Disconnected, status.value)
        assertEquals(strings().cannotConnectServerNotResponding, dialogError.value)
        // The tokens were expired above, so a new account and token are created for later tests.
        start() // a new account and token for the other tests
    }

    @Test
    fun `daemon client retries once on an error or a lost connection, and gives up after two timeouts, closing each`() {
        stopDaemon()
        File(SOCK).apply { parentFile.mkdirs(); delete() }
        val requests = AtomicInteger()
        val accepted = java.util.concurrent.CopyOnWriteArrayList<SocketChannel>()
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(SOCK)) }
        // Per request number: an error, then an answer; a dropped connection, then an answer; then silence.
        val script = mapOf(1 to "\"error\":\"boom\"", 2 to "\"result\":7", 3 to null, 4 to "\"result\":8")
        thread(isDaemon = true) {
            while (true) {
                // accept fails once the server is closed, which ends the loop.
                val ch = runCatching { server.accept() }.getOrNull() ?: break
                accepted.add(ch)
                thread(isDaemon = true) {
                    ch.use {
                        val lines = Channels.newInputStream(ch).bufferedReader()
                        while (true) {
                            val line = runCatching { lines.readLine() }.getOrNull() ?: break
                            // Each reply echoes the request's id, so the client can match it to
                            // the request.
                            val id = Regex("\"id\":(\\d+)").find(line)!!.groupValues[1]
                            val n = requests.incrementAndGet()
                            // Past request 4 the line is read but never answered, which makes the
                            // client wait until it times out.
                            if (n > 4) continue
                            val reply = script[n] ?: break
                            ch.write(ByteBuffer.wrap("{\"id\":$id,$reply}\n".toByteArray()))
                        }
                    }
                }
            }
        }
        try {
            // Request 1 gets the error and its retry, request 2, gets 7, so one call sees one
            // retry.
            assertEquals(7, runBlocking { VpnDaemonClient.getActiveHandle() })
            val t0 = System.currentTimeMillis()
            // The retry after the dropped connection must come quickly, not after a timeout.
            assertEquals(8, runBlocking { VpnDaemonClient.getActiveHandle() })
            assertTrue(System.currentTimeMillis() - t0 < 5000)
            // Virtual time: both 30 s waits pass at once.
            runTest { assertEquals(-1, VpnDaemonClient.getActiveHandle()) }
            // Request 6 is the single retry after the first timeout.
            waitFor("the retry") { requests.get() == 6 }
            // Each timed-out connection is closed by the client, so the stand-in's side sees it end.
            waitFor("the timed-out connections to close") { accepted.drop(2).none { it.isOpen } }
        } finally {
            // Closing the server, deleting the socket file and closing every accepted channel ends
            // every connection. The client's channel then goes back to null for later tests.
            server.close()
            File(SOCK).delete()
            // Every connection ends, so no reader of an old one is left to clear a later channel.
            accepted.forEach { it.close() }
            waitFor("client to drop the fake connections") { VpnDaemonClient.channel == null }
            Thread.sleep(200)
        }
    }
}
