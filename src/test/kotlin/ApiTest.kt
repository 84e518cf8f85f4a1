/*
 * Exercises the program's API functions end to end against the Python API stub, which runs once
 * for the whole class. PER_CLASS lets the @BeforeAll and @AfterAll methods be instance methods
 * that share the stub process. startStub first waits for the port to be free, then starts the stub
 * and waits until it accepts connections. It then installs the bypass GET hook and the
 * token-expiry hook that the tested code calls. The tests share the global stores and dialog
 * states. They steer the stub through its control endpoints, such as expiring tokens or setting
 * the country, before calling the code under test.
 */
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

// Log in, server and sites sync, live server events, real country, app update and the 401 → refresh path,
// against stubs/api_server.py on VIPON_API_URL.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiTest {
    /**
     * Set in startStub and stopped in stopStub.
     */
    private lateinit var stub: Process
    private val http = HttpClient.newHttpClient()

    /**
     * Uses ConnectTest's control POST and fails the test unless the stub answers 200.
     */
    private fun stubPost(path: String, body: String = "{}") = assertEquals(200, ConnectTest.stubPost(path, body))

    /**
     * Polls every 100 ms for up to 15 s. withTimeoutOrNull returns null only on timeout, which
     * makes assertNotNull fail with the given message.
     */
    private suspend fun until(what: String, check: () -> Boolean) =
        assertNotNull(withTimeoutOrNull(15_000) { while (!check()) delay(100) }, "timed out waiting: $what")

    /** Logs in the way LoginContent does: LoginScreen's AuthClient.login, then onLoggedIn. */
    private suspend fun logIn(code: String? = null): LoginResult {
        // Starts false, so the assertion below proves that onLoggedIn set it.
        val isLoggedIn = mutableStateOf(false)
        // A null code asks for a new account, as the device-limit test relies on; "pub" and "test
        // device" are fixed inputs.
        val r = AuthClient.login(code, DeviceIdStore.id, ApplicationIdStore.id, "pub", "test device").getOrThrow()
        // onLoggedIn gets the same arguments that LoginContent passes, so this also fills the
        // token, refresh token and code stores that later tests read.
        onLoggedIn(isLoggedIn, r.token, r.refreshToken, r.refreshTokenExpiration, r.realCountry, r.code)
        assertTrue(isLoggedIn.value)
        return r
    }

    @BeforeAll
    fun startStub() {
        // The stub listens on the port of the base URL the client uses.
        val port = URI(getBaseUrl()).port
        // True when a TCP connect to the port succeeds; runCatching turns a refused connect into
        // false.
        val up = { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // Another test class's stand-in may still be stopping.
        runBlocking { until("port free") { !up() } }
        // The stub's stdout and stderr both go to target/api_server.log.
        stub = ProcessBuilder("/usr/bin/python3", "stubs/api_server.py", "--port", port.toString())
            .redirectOutput(File("target/api_server.log")).redirectErrorStream(true).start()
        // The stub must be both alive and accepting connections; if it exits early, the wait runs
        // until it times out.
        runBlocking { until("stub up") { stub.isAlive && up() } }
        // Outside the tunnel, as the daemon does it: the body whatever the status.
        setBypassGet { url, bearer ->
            runCatching {
                // The bearer token is sent as given. Any exception from building or sending the
                // request becomes a failed Result.
                val req = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer $bearer").build()
                http.send(req, HttpResponse.BodyHandlers.ofString()).body()
            }
        }
        // The hook returns the new token, or null when the refresh fails.
        setOnTokenExpired { refreshTokenAndStore().getOrNull() }
    }

    @AfterAll
    fun stopStub() {
        // waitFor makes sure the port is released before the next test class starts its own stub.
        stub.destroy()
        stub.waitFor()
    }

    @Test
    fun `log in stores the session, an unknown code is refused`() = runBlocking<Unit> {
        // A code the stub does not know must fail with this message.
        val refused = AuthClient.login("000000000000", DeviceIdStore.id, ApplicationIdStore.id, "pub", "test device")
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("Unknown access code"))

        val first = logIn()
        assertEquals(first.token, TokenStore.load())
        // RefreshTokenStore stores a pair; its first element is the refresh token.
        assertEquals(first.refreshToken, RefreshTokenStore.load()?.first)
        assertEquals(first.code, CodeStore.load())
        // The code it gave logs in to the same account.
        assertEquals(first.code, logIn(first.code).code)
    }

    @Test
    fun `server and sites sync, device limit and claiming a slot`() = runBlocking<Unit> {
        // Two other devices take the account's two slots before this one logs in.
        val code = AuthClient.login(null, "other-1", "app", "pub", "a").getOrThrow().code
        AuthClient.login(code, "other-2", "app", "pub", "b").getOrThrow()
        // This device comes third on an account whose two slots are already taken.
        logIn(code)
        val isLoggedIn = mutableStateOf(true)
        // Clearing the store and the flag means the asserts below see only what loadInitialServers
        // did.
        ServerListStore.clear()
        deviceLimitDialogState.value = false
        loadInitialServers(isLoggedIn, deviceLimitDialogState)
        // When the limit is hit, the dialog is raised and no servers are stored.
        assertTrue(deviceLimitDialogState.value)
        assertTrue(ServerListStore.load().isEmpty())
        // Sites still load while the device limit is hit; the stub's list holds only localhost.
        loadInitialSites(isLoggedIn)
        assertEquals(listOf("localhost"), SitesStore.load().map { it.domain })

        val scope = CoroutineScope(Dispatchers.IO)
        // claimDeviceSlot runs in scope, and claimingSlotState goes back to false when it ends.
        claimDeviceSlot(scope)
        until("slot claimed") { !claimingSlotState.value }
        assertFalse(deviceLimitDialogState.value)
        // After the claim, servers for all three zones are stored, each with a preshared key.
        assertEquals(setOf("de", "nl", "us"), ServerListStore.load().map { it.zone }.toSet())
        assertTrue(ServerListStore.loadWithSecrets().all { it.presharedKey != null })

        // A failed claim keeps the dialog open and says why.
        deviceLimitDialogState.value = true
        dialogErrorState.value = null
        // Expiring the refresh tokens as well means no new token can be obtained, so the claim
        // must fail.
        stubPost("/_stub/expire-tokens", """{"refresh": true}""")
        claimDeviceSlot(scope)
        until("claim failed") { !claimingSlotState.value }
        assertTrue(deviceLimitDialogState.value)
        assertNotNull(dialogErrorState.value)
        scope.cancel()
    }

    @Test
    fun `live server events update the list and show the message`() = runBlocking<Unit> {
        val token = logIn().token
        ServerListStore.save(ServersClient.fetch(token).getOrThrow())
        val oldDe = ServerListStore.load().first { it.zone == "de" }
        // Marks the de server as connected, so its removal should trigger failover.
        connectedServerId = oldDe.id
        val isLoggedIn = mutableStateOf(true)
        val serverMessage = mutableStateOf<String?>(null)
        val failoverTrigger = mutableStateOf(0)
        val scope = CoroutineScope(Dispatchers.IO)
        // RunAppMercureListener returns a function, which is invoked inside the launched job.
        val listener = scope.launch { RunAppMercureListener(isLoggedIn, serverMessage, failoverTrigger)() }
        // Sent until the subscription is up.
        until("message shown") { stubPost("/_stub/message", """{"text": "maintenance"}"""); serverMessage.value == "maintenance" }

        // The replacement is asked for through the API; the list changes only through the event
        // the listener receives.
        AuthClient.replaceServer(token, "de", "test").getOrThrow()
        until("replacement in list") { ServerListStore.load().count { it.zone == "de" && it.id != oldDe.id } == 1 }
        assertTrue(ServerListStore.load().none { it.id == oldDe.id })
        // The removed server was the connected one.
        assertEquals(1, failoverTrigger.value)
        // Resets the global so later tests do not see this server as connected.
        connectedServerId = null
        // Cancelling ends the open stream read, so closing the window while logged in ends the program.
        withTimeout(5_000) { listener.cancelAndJoin() }
    }

    @Test
    fun `real country is fetched outside the tunnel and stored`() = runBlocking<Unit> {
        logIn()
        stubPost("/_stub/country", """{"country": "NL"}""")
        val scope = CoroutineScope(Dispatchers.IO)
        // The loop is given a logged-in state of true and runs until the scope is cancelled.
        scope.launch { realCountryCheckLoop(mutableStateOf(true)) }
        until("country stored") { RealCountryStore.load() == "NL" }
        scope.cancel()
        // An expired token is refreshed by the hook and the GET retried.
        val old = TokenStore.load()!!
        // Without the refresh flag only access tokens expire, so the refresh in the hook can still
        // succeed.
        stubPost("/_stub/expire-tokens")
        stubPost("/_stub/country", """{"country": "DE"}""")
        // The old token gets a 401; the hook refreshes and the GET is retried, so the new country
        // comes back and the stored token changes.
        assertEquals("DE", AuthClient.fetchRealCountryBypassed(old).getOrThrow())
        assertNotEquals(old, TokenStore.load())
    }

    @Test
    fun `update found, refused from a foreign host or a bad checksum, installed`() = runBlocking<Unit> {
        // Running the same version the stub offers must find no update, so the result is null.
        System.setProperty("vpnpro.version", "1.1.0")
        assertNull(checkForAppUpdate().getOrThrow())
        System.setProperty("vpnpro.version", "1.0.0")
        val info = checkForAppUpdate().getOrThrow()!!
        assertEquals("1.1.0", info.version)

        // Collects every progress step across all three attempts.
        val steps = mutableListOf<UpdateProgress>()
        stubPost("/_stub/update", """{"downloadHost": "localhost"}""")
        val foreign = downloadAndInstallUpdate(checkForAppUpdate().getOrThrow()!!) { steps += it }
        assertTrue(foreign.exceptionOrNull()!!.message!!.contains("doesn't match the trusted server"))
        stubPost("/_stub/update", """{"tampered": true}""")
        val tampered = downloadAndInstallUpdate(info) { steps += it }
        assertTrue(tampered.exceptionOrNull()!!.message!!.contains("checksum"))
        // Neither the foreign host nor the bad checksum gets as far as installing.
        assertFalse(UpdateProgress.INSTALLING in steps)

        // With default stub settings, the real package is installed; the finally block removes it
        // again whether or not the check passes.
        stubPost("/_stub/update")
        try {
            downloadAndInstallUpdate(info) { steps += it }.getOrThrow()
            assertEquals(0, ProcessBuilder("dpkg", "-s", "vipon-update-test").start().waitFor())
        } finally {
            ProcessBuilder("dpkg", "-r", "vipon-update-test").start().waitFor()
        }
    }

    @Test
    fun `401 refreshes and retries once, a refused refresh logs out`() = runBlocking<Unit> {
        val old = logIn().token
        stubPost("/_stub/expire-tokens")
        // withAuthRetry returns the result together with the token it ended up using. After the
        // 401 it refreshes, retries, and the new token is stored.
        val (sites, newToken) = withAuthRetry(old) { SitesClient.list(it) }
        assertTrue(sites.isSuccess)
        assertNotEquals(old, newToken)
        assertEquals(newToken, TokenStore.load())

        stubPost("/_stub/expire-tokens", """{"refresh": true}""")
        val isLoggedIn = mutableStateOf(true)
        // With the refresh also refused, the loop logs out and returns; withTimeout fails the test
        // if it does not return within 15 s.
        withTimeout(15_000) { realCountryCheckLoop(isLoggedIn) }
        assertFalse(isLoggedIn.value)
        assertNull(TokenStore.load())
        assertNull(RefreshTokenStore.load())
    }
}
