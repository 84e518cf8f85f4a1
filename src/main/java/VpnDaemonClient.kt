import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * VPN Daemon Client - persistent connection to the native vpnprod process.
 *
 * Wire protocol: newline-delimited JSON over AF_UNIX socket.
 */
object VpnDaemonClient {
  internal val json = Json { ignoreUnknownKeys = true }
  private val nextId = AtomicInteger(1)
  /**
   * Maps request ids to their waiting callers. An entry is added before the request is written and
   * removed here if the send or the wait fails.
   */
  internal val pending = ConcurrentHashMap<Int, CompletableDeferred<DaemonResponse>>()

  private val connectMutex = kotlinx.coroutines.sync.Mutex()
  /**
   * Lets only one request write at a time, so the JSON lines of concurrent requests don't
   * interleave on the socket.
   */
  private val writeMutex = kotlinx.coroutines.sync.Mutex()

  private val scope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.Dispatchers.IO + kotlinx.coroutines.SupervisorJob(),
  )
  @Volatile internal var channel: SocketChannel? = null
  @Volatile private var readerJob: kotlinx.coroutines.Job? = null

  private val socketFilePath = File(
    if (environment == Environment.DEV) "/run/vipon-dev/vpnprod.sock"
    else "/run/vipon/vpnprod.sock"
  )

  private fun socketPath(): File = socketFilePath

  @Volatile private var lastConnectError: String? = null

  /**
   * Tries to connect to the daemon socket. Returns true if successful.
   * Does NOT auto-start the daemon - that's [ensureRunning]'s job.
   */
  internal fun tryConnect(): Boolean {
    return try {
      val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
      ch.connect(UnixDomainSocketAddress.of(socketPath().toPath()))
      channel = ch
      startReader(ch)
      true
    } catch (e: Exception) {
      // Kept so the log line and the final start-failure message can report why the socket was
      // unreachable.
      lastConnectError = e.message
      false
    }
  }

  private fun startReader(ch: SocketChannel) {
    // Cancels any earlier reader before starting a new one, so only one reader is active, on the
    // newest channel.
    readerJob?.cancel()
    readerJob = scope.launch { startReaderLoop(ch) }
  }

  /**
   * Ensures the daemon is running and connected. If it isn't, requests a
   * systemd start via pkexec, waits for the socket to come up, then connects.
   */
  suspend fun ensureRunning() {
    connectMutex.withLock {
      // A channel set to null after a failed request fails this check, which forces a reconnect.
      if (channel?.isConnected == true) return

      // Check if already reachable
      val reachable = withContext(Dispatchers.IO) { tryConnect() }
      if (reachable) return

      DevLog.event("vpnprod not reachable at ${socketPath()} ($lastConnectError) - requesting systemd start via pkexec")
      val started = withContext(Dispatchers.IO) { VpnServiceControl.startViaPkexec() }
      if (!started) throw VpnServiceStartFailedException(
        "couldn't start the vipon system service - the authorization prompt may have been cancelled or denied"
      )

      // Poll for the socket to be reachable after systemd starts it.
      var connected = false
      var attempts = 0
      // 40 attempts with a 250 ms delay each gives about 10 s before giving up.
      while (!connected && attempts < 40) { // ~10s total
        kotlinx.coroutines.delay(250)
        connected = withContext(Dispatchers.IO) { tryConnect() }
        attempts++
      }
      if (!connected) throw VpnServiceStartFailedException(
        lastConnectError ?: "vipon system service did not become reachable at ${socketPath()} after starting"
      )
    }
  }

  /** Sends an RPC request and returns the result element; throws on failure or a daemon error. */
  private suspend fun sendRequest(method: String, params: JsonElement?, timeoutMs: Long): JsonElement? {
    ensureRunning()
    // Read after ensureRunning because a concurrent failure may have set the channel to null in
    // the meantime.
    val ch = channel
      ?: error("vpnprod not connected")
    val id = nextId.getAndIncrement()
    val deferred = CompletableDeferred<DaemonResponse>()
    // Registered before the write, so the reply always has an entry to find.
    pending[id] = deferred

    val line = json.encodeToString(DaemonRequest.serializer(), DaemonRequest(id, method, params)) + "\n"
    val resp = try {
      writeMutex.withLock {
        withContext(Dispatchers.IO) { ch.write(ByteBuffer.wrap(line.toByteArray())) }
      }
      // The timeout covers only the wait for the reply, not the write.
      kotlinx.coroutines.withTimeout(timeoutMs) { deferred.await() }
    } catch (e: Exception) {
      // Also reached on timeout. The entry is dropped and this request's channel cleared and
      // closed, so the next call reconnects instead of reusing a stale socket, and its reader ends.
      // A newer channel that another request's retry connected meanwhile stays.
      pending.remove(id)
      if (channel === ch) channel = null
      ch.close()
      throw e
    }
    // A daemon-side error also throws, so rpc retries it like a transport failure.
    if (resp.error != null) error("vpnprod: ${resp.error}")
    return resp.result
  }

  /**
   * Sends an RPC request once; on failure drops the cached channel and
   * retries exactly once. Returns the result element, or null when the
   * retry also fails.
   */
  private suspend fun rpc(method: String, params: JsonElement?, timeoutMs: Long = 30_000): JsonElement? {
    return try {
      sendRequest(method, params, timeoutMs)
    } catch (e: Exception) {
      // A cancelled caller stops here instead of retrying.
      currentCoroutineContext().ensureActive()
      DevLog.event("VpnDaemon: '$method' failed (${e.message}), retrying once")
      // Clearing the channel makes the retry go through ensureRunning and reconnect.
      channel = null
      try {
        sendRequest(method, params, timeoutMs)
      } catch (e2: Exception) {
        currentCoroutineContext().ensureActive()
        DevLog.event("VpnDaemon: '$method' retry also failed (${e2.message}), giving up")
        null
      }
    }
  }

  /**
   * Same as [rpc], but re-raises VpnServiceStartFailedException so a
   * cancelled or denied service start stops the caller with its actual
   * reason. Used by createInterface and turnOn.
   */
  private suspend fun rpcOrThrowServiceStartFailure(
    method: String, params: JsonElement?, timeoutMs: Long = 30_000,
  ): JsonElement? {
    return try {
      sendRequest(method, params, timeoutMs)
    } catch (e: VpnServiceStartFailedException) {
      // A failed start is raised without a retry, so the caller sees the reason instead of null.
      throw e
    } catch (e: Exception) {
      // A cancelled caller stops here instead of retrying.
      currentCoroutineContext().ensureActive()
      DevLog.event("VpnDaemon: '$method' failed (${e.message}), retrying once")
      channel = null
      try {
        sendRequest(method, params, timeoutMs)
      } catch (e2: VpnServiceStartFailedException) {
        throw e2
      } catch (e2: Exception) {
        currentCoroutineContext().ensureActive()
        DevLog.event("VpnDaemon: '$method' retry also failed (${e2.message}), giving up")
        null
      }
    }
  }

  suspend fun createInterface(iface: String, settings: String, killSwitchEnabled: Boolean): Int {
    val r = rpcOrThrowServiceStartFailure("createInterface", buildJsonObject {
      put("ifName", iface)
      put("config", settings)
      put("killSwitchEnabled", killSwitchEnabled)
    }, timeoutMs = 120_000)
    // -1 when the daemon returned no result
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun destroyInterface(iface: String) {
    rpc("destroyInterface", buildJsonObject { put("ifName", iface) })
  }

  suspend fun updateExcludedRoutes(iface: String, prefixesCsv: String): Int {
    val r = rpc("updateExcludedRoutes", buildJsonObject {
      put("ifName", iface)
      put("prefixesCsv", prefixesCsv)
    }, timeoutMs = 120_000)
    // -1 when both attempts failed or the daemon returned no result, the same as in
    // createInterface.
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun ipv6ProtectionStatus(iface: String): Int {
    val r = rpc("ipv6ProtectionStatus", buildJsonObject { put("ifName", iface) })
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun updateRoutes(iface: String, prefixesCsv: String): Int {
    val r = rpc("updateRoutes", buildJsonObject {
      put("ifName", iface)
      put("prefixesCsv", prefixesCsv)
    })
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun turnOn(ifName: String, tunFd: Int, settings: String, dnsConfigJson: String?, uapiPath: String): Int {
    val r = rpcOrThrowServiceStartFailure("turnOn", buildJsonObject {
      put("ifName", ifName)
      put("config", settings)
      // A missing DNS config is sent as an empty string, not as JSON null.
      put("dnsConfig", dnsConfigJson ?: "")
      put("uapiPath", uapiPath)
    }, timeoutMs = 120_000)
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun turnOff(handle: Int) {
    rpc("turnOff", buildJsonObject { put("handle", handle) })
  }

  suspend fun getConfig(handle: Int): String? {
    val r = rpc("getConfig", buildJsonObject { put("handle", handle) })
    return r?.jsonPrimitive?.content
  }

  /**
   * Sends updated peer settings for a running tunnel.
   */
  suspend fun updateTunnelPeers(handle: Int, settings: String): Int {
    val r = rpc("updateTunnelPeers", buildJsonObject {
      put("handle", handle)
      put("settings", settings)
    }, timeoutMs = 120_000)
    return r?.jsonPrimitive?.int ?: -1
  }

  suspend fun fetchBypassed(url: String, bearerToken: String): String {
    val r = rpc("fetchBypassed", buildJsonObject {
      put("url", url)
      put("bearerToken", bearerToken)
    })
    // Empty on failure, so a failed call can't be told apart from an empty response.
    return r?.jsonPrimitive?.content ?: ""
  }

  suspend fun debugSnapshot(): String {
    val r = rpc("debugSnapshot", buildJsonObject {})
    return r?.jsonPrimitive?.content ?: ""
  }

  suspend fun getActiveHandle(): Int {
    val r = rpc("getActiveHandle", buildJsonObject {})
    return r?.jsonPrimitive?.int ?: -1
  }
}
