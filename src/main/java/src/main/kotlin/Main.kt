import androidx.compose.runtime.MutableState
import com.cynorio.backend.SiteIpPool
import com.cynorio.parser.crypto.Key
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Connect routine: brings the tunnel up, retries with replacement servers, and applies routes.
// Members used here but declared elsewhere in the file:
//   private fun toHostPrefix(s: String): String
//   private fun getConnectMode(): ConnectMode
//   private fun currentStatus(status: MutableState<ConnStatus>): ConnStatus
//   private fun setStatus(status: MutableState<ConnStatus>, value: ConnStatus)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   private fun setConnectAttempt(connectAttempt: MutableState<Int>, value: Int)
//   private fun setRoutesUpdating(routesUpdating: MutableState<Boolean>, value: Boolean)
//   private fun setDialogError(dialogError: MutableState<String>, value: String)
//   private fun setDeviceLimitDialog(deviceLimitDialog: MutableState<Boolean>, value: Boolean)
//   private fun parsePeerHandshakes(config: String): Map<String, Boolean>
//   private fun toggleAllowed(): Boolean
//   private suspend fun waitForReplacementServer(excludeIds: Set<String>): ServerInfo?
private var tunnelHandle: Int = -1
private var connectedServerId: String? = null
private var connectedServerZone: String? = null
private val activePeers = mutableListOf<ActivePeer>()

private fun connect(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    deviceLimitDialog: MutableState<Boolean>,
    dialogError: MutableState<String>,
    connectAttempt: MutableState<Int>,
    routesUpdating: MutableState<Boolean>,
) {
    // A tunnel counts as up while tunnelHandle is non-negative, so a second connect is ignored
    // both during an attempt and after success, and the status is left unchanged.
    if (isBusy(busy) || tunnelHandle >= 0) return
    if (!toggleAllowed()) return
    setBusy(busy, true)
    setStatus(status, ConnStatus.Connecting)
    // The flag is cleared before any attempt and set to true again only after a verified
    // connection, so every failure path leaves it false.
    WasConnectedStore.save(false)
    scope.launch {
        var servers = emptyList<ServerInfo>()
        var gotDeviceLimit = false
        var attempt = 0
        // With attempt < 1 the body runs at most once, and a missing token ends it at once with an
        // empty list.
        while (servers.isEmpty() && attempt < 1) {
            val token = TokenStore.load() ?: break
            ServersClient.fetch(token)
                .onSuccess { ServerListStore.save(it) }
                .onFailure { e ->
                    if (e is DeviceLimitException) gotDeviceLimit = true
                    else DevLog.event("Connect: server list retry #$attempt failed: ${e.message}")
                }
            // Servers are read back from the store even when the fetch failed, so a list saved
            // earlier can still be used.
            servers = ServerListStore.loadWithSecrets()
            if (servers.isEmpty()) {
                attempt++
                kotlinx.coroutines.delay(2.seconds)
            }
        }
        if (servers.isEmpty()) {
            setStatus(status, ConnStatus.Disconnected)
            // The device-limit dialog is shown only when no servers are left and the fetch failed
            // with DeviceLimitException; any other cause shows the generic error.
            if (gotDeviceLimit) {
                setDeviceLimitDialog(deviceLimitDialog, true)
            } else {
                setDialogError(dialogError, strings().noServersAvailable)
            }
            setBusy(busy, false)
            return@launch
        }

        // Fetch bypass ranges before building the config. Fail-open: if the fetch fails,
        // the connect continues without them.
        val bypassToken = TokenStore.load()
        val bypassRanges = if (bypassToken != null)
            BypassRangesClient.fetch(bypassToken)
                .onFailure { DevLog.event("BypassRanges fetch failed: ${it.message}") }
                .getOrNull()
        else null
        // The map of zone to ranges is empty when there is no token or the bypass fetch failed,
        // and then no zone routes are applied.
        val zoneRanges = bypassRanges?.zones?.associate { it.zone to it.ranges } ?: emptyMap()

        val triedIds = mutableSetOf<String>()
        var currentServers = servers
        while (currentServers.isNotEmpty()) {
            // The first server is the default exit, and the rest of the list stays as extra exits
            // in the same config.
            val server = currentServers.first()
            triedIds.add(server.id)
            // The attempt number shown is the count of distinct servers tried, so it starts at 1.
            setConnectAttempt(connectAttempt, triedIds.size)
            DevLog.event("Connect clicked, default=${server.id}, overrides=${currentServers.drop(1).map { it.id }}")

            val androidInterfaceName = "vpnpro0"
            val privateKeyBase64 = ClientKeyStore.getPrivateKey().toBase64()
            val (configString, selectedServers) = buildMultiExitConfigText(currentServers, zoneRanges, privateKeyBase64)
            // Hex form, to match the peer keys in the map returned by parsePeerHandshakes.
            val defaultServerHexPublicKey =
                Key.fromBase64(server.publicKey).toHex()
            var handle = -1
            var handshakeOk = false

            try {
                val rc = VpnDaemonClient.createInterface(androidInterfaceName, configString, false)
                DevLog.event("createInterface rc=$rc")
                DevLog.snapshotFirewallState()
                if (rc < 0) {
                    setStatus(status, ConnStatus.InterfaceFailed(rc))
                    setDialogError(dialogError, text(currentStatus(status)))
                    break
                }

                handle = VpnDaemonClient.turnOn(androidInterfaceName, 0, configString, null, "")
                DevLog.event("turnOn handle=$handle")
                DevLog.snapshotFirewallState()
                if (handle < 0) {
                    // The interface already exists at this point, so it is destroyed before
                    // leaving.
                    VpnDaemonClient.destroyInterface(androidInterfaceName)
                    setStatus(status, ConnStatus.VpnFailed(handle))
                    setDialogError(dialogError, text(currentStatus(status)))
                    break
                }

                setStatus(status, ConnStatus.Connecting)

                // Poll once a second, up to 15 times, for a handshake with the default server.
                for (i in 0 until 15) {
                    kotlinx.coroutines.delay(1.seconds)
                    // A poll that returns no config still uses up one of the 15 seconds.
                    val cfg = VpnDaemonClient.getConfig(handle) ?: continue
                    val handshakes = parsePeerHandshakes(cfg)
                    if (handshakes[defaultServerHexPublicKey] == true) { handshakeOk = true; break }
                }
            } catch (e: Exception) {
                DevLog.event("Connect failed: ${e::class.java.simpleName}: ${e.message}")
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(
                    dialogError,
                    when (e) {
                        is VpnServiceStartFailedException -> strings().cannotStartServiceReason(e.message)
                        else -> strings().cannotConnectReason(e.message)
                    }
                )
                break
            }

            // trafficOk() runs only after a handshake, and on the IO dispatcher because it blocks.
            val trafficOk = handshakeOk && withContext(Dispatchers.IO) { trafficOk() }

            if (trafficOk) {
                // Storing the handle here is what makes later connect calls return early.
                tunnelHandle = handle
                connectedServerId = server.id
                connectedServerZone = server.zone
                activePeers.clear()
                // The index-0 peer is marked as the default, in the order returned by
                // buildMultiExitConfigText.
                selectedServers.forEachIndexed { idx, it ->
                    activePeers.add(
                        ActivePeer(
                            it, Key.fromBase64(it.publicKey).toHex(), idx == 0,
                        )
                    )
                }
                setRoutesUpdating(routesUpdating, true)
                // Waits until every per-zone update has finished before the mode-specific route
                // changes start.
                kotlinx.coroutines.coroutineScope { applyZoneRoutes(zoneRanges) }
                when (getConnectMode()) {
                    ConnectMode.Full -> Unit
                    ConnectMode.Smart -> {
                        // Exclude the bypass ranges fetched before connecting
                        val ranges = bypassRanges?.bypass
                        if (!ranges.isNullOrEmpty()) {
                            setRoutesUpdating(routesUpdating, true)
                            val rc = VpnDaemonClient.updateExcludedRoutes(androidInterfaceName, ranges.joinToString(","))
                            setRoutesUpdating(routesUpdating, false)
                            DevLog.event("updateExcludedRoutes(bypass, ${ranges.size} ranges) -> $rc")
                        }
                    }
                    ConnectMode.ByList -> when (SitesListModeStore.load()) {
                        SitesListMode.AllExceptThese -> {
                            // Exclude the listed sites' addresses from the tunnel
                            val domains = SitesStore.load().map { it.domain }
                            if (domains.isNotEmpty()) {
                                setRoutesUpdating(routesUpdating, true)
                                val ips = SiteIpPool().resolveAll(domains).values.flatten().distinct()
                                if (ips.isNotEmpty()) {
                                    val rc = VpnDaemonClient.updateExcludedRoutes(androidInterfaceName, ips.joinToString(",") { toHostPrefix(it) })
                                    DevLog.event("updateExcludedRoutes(sites, ${domains.size} domains -> ${ips.size} ips) -> $rc")
                                }
                                setRoutesUpdating(routesUpdating, false)
                            }
                        }
                        SitesListMode.OnlyThese -> {
                            // Route only the listed sites' addresses through the tunnel
                            val domains = SitesStore.load().map { it.domain }
                            setRoutesUpdating(routesUpdating, true)
                            val ips = if (domains.isNotEmpty())
                                SiteIpPool().resolveAll(domains).values.flatten().distinct()
                            else emptyList()
                            // This runs even with no sites, passing an empty string, so the tunnel
                            // is left with only the resolved list.
                            val rc = VpnDaemonClient.updateRoutes(androidInterfaceName, ips.joinToString(",") { toHostPrefix(it) })
                            DevLog.event("updateRoutes(sites-whitelist, ${domains.size} domains -> ${ips.size} ips) -> $rc")
                            setRoutesUpdating(routesUpdating, false)
                        }
                    }
                }
                // Clears the flag on every mode, including Full and the branches that never set
                // it.
                setRoutesUpdating(routesUpdating, false)

                setStatus(status, ConnStatus.Connected(handle))
                WasConnectedStore.save(true)
                SniTray.updateConnectionState(true)
                break
            }

            val reason = if (handshakeOk) "no_traffic" else "handshake_timeout"
            DevLog.event(if (handshakeOk) "Connect: handshake ok but no traffic through tunnel, tearing down" else "Connect: no handshake within timeout, tearing down")
            // The handle is non-negative here because a negative handle already left the loop.
            VpnDaemonClient.turnOff(handle)
            VpnDaemonClient.destroyInterface(androidInterfaceName)

            // At most three distinct servers are tried, counting the first one.
            if (triedIds.size >= 3) {
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(dialogError, strings().cannotConnectServerNotResponding)
                break
            }
            setStatus(status, ConnStatus.SearchingServer)
            val replaceToken = TokenStore.load()
            val replaceResult = if (replaceToken != null)
                // Only the Result part of the pair is used.
                withAuthRetry(replaceToken) { replaceServer(server, reason) }.first
            else null
            val replaceLog = when {
                replaceResult == null -> "no token"
                replaceResult.isSuccess -> "ok"
                else -> "failed: ${replaceResult.exceptionOrNull()?.message}"
            }
            DevLog.event("replaceServer(zone=${server.zone}, reason=$reason, was server=${server.id}) -> $replaceLog")
            // Exclude every server tried so far and the other exits still in use.
            val excludeIds = triedIds + currentServers.drop(1).map { it.id }
            // The code waits for a replacement only after replaceServer succeeded, and the wait
            // excludes every id in excludeIds.
            val next = if (replaceResult?.isSuccess == true) {
                waitForReplacementServer(excludeIds).also {
                    DevLog.event(if (it != null) "replaceServer: got new server ${it.id}" else "replaceServer: no new server within timeout")
                }
            } else null
            if (next == null) {
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(dialogError, strings().cannotConnectServerNotResponding)
                break
            }
            // The replacement takes the default slot, and the other exits are kept in their order.
            currentServers = listOf(next) + currentServers.drop(1)
        }
        // Every break path ends here, so busy is always released, while the early return above
        // already released it.
        setConnectAttempt(connectAttempt, 0)
        setBusy(busy, false)
    }
}

/**
 * Zones with no ranges or an empty list are skipped. Peers within one zone are updated
 * concurrently, and each zone finishes before the next one starts.
 */
private suspend fun applyZoneRoutes(zoneRanges: Map<String, List<String>>) {
    activePeers.groupBy { it.server.zone }.forEach { (zone, peers) ->
        val ranges = zoneRanges[zone]?.takeIf { it.isNotEmpty() } ?: return@forEach
        coroutineScope {
            peers.map { peer ->
                async {
                    val rc = VpnDaemonClient.updateRoutes(
                        peer.server.interfaceName, ranges.joinToString(",") { toHostPrefix(it) },
                    )
                    DevLog.event("updateRoutes(zone=$zone, server=${peer.server.id}, ${ranges.size} entries) -> $rc")
                }
            }.awaitAll()
        }
    }
}
