/*
 * Runs an endless once-a-minute health check over the active tunnel peers and acts on a peer after
 * two failed checks in a row. The default peer is probed with a connectivity check on the IO
 * dispatcher, and every other peer by whether the daemon config shows a handshake for its key. A
 * dead default peer hands its full route to another peer, or, if none is free, triggers a full
 * reconnect.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.seconds

internal suspend fun periodicPeerCheck(
    scope: CoroutineScope,
    isLoggedIn: MutableState<Boolean>,
    failoverTrigger: MutableState<Int>,
) {
    // Returns at once when logged out; the flag is read only here, so a later logout does not stop
    // the loop.
    if (!isLoggedIn.value) return
    val consecutiveFailures = mutableMapOf<String, Int>()
    val awaitingReplacement = mutableSetOf<String>()
    while (true) {
        delay(60.seconds)
        if (tunnelHandle < 0 || activePeers.isEmpty()) {
            consecutiveFailures.clear()
            awaitingReplacement.clear()
        } else {

            val livePubkeys = activePeers.map { it.publicKeyHex }.toSet()
            // Drops counters and parked keys for peers that are no longer active, so both
            // collections hold only live keys.
            consecutiveFailures.keys.retainAll(livePubkeys)
            awaitingReplacement.retainAll(livePubkeys)
            val hasHandshake = VpnDaemonClient.getConfig(tunnelHandle)
                ?.let { parsePeerHandshakes(it) }.orEmpty()
            for (peer in activePeers.toList()) {
                if (peer.publicKeyHex in awaitingReplacement) continue
                val alive = if (peer.isDefault) withContext(Dispatchers.IO) { checkTunnelConnectivity() }
                            else (hasHandshake[peer.publicKeyHex] == true)
                if (alive) { consecutiveFailures[peer.publicKeyHex] = 0; continue }
                // On the first failure this stores 1 and logs 1/2; the second failure reaches 2
                // and triggers action, then the counter resets to 0.
                val fails = (consecutiveFailures[peer.publicKeyHex] ?: 0) + 1
                consecutiveFailures[peer.publicKeyHex] = fails
                DevLog.event("Periodic peer check: ${peer.server.id} (zone=${peer.server.zone}, default=${peer.isDefault}) failed ($fails/2)")
                if (fails < 2) continue
                consecutiveFailures[peer.publicKeyHex] = 0

                val replacement = if (peer.isDefault) {
                    activePeers.firstOrNull { it != peer && it.publicKeyHex !in awaitingReplacement }
                } else null
                if (peer.isDefault && replacement == null) {

                    DevLog.event("Periodic peer check: default peer ${peer.server.id} dead, no other live peer - full reconnect")
                    val zone = peer.server.zone
                    val deadIds = setOfNotNull(peer.server.id)
                    val token = TokenStore.load()
                    if (zone != null && token != null) {
                        val r = withAuthRetry(token) { tok -> AuthClient.replaceServer(tok, zone, "no_traffic") }.first
                        DevLog.event("replaceServer(zone=$zone, reason=no_traffic, periodic check) -> ${r.exceptionOrNull()?.let { "failed: ${it.message}" } ?: "ok"}")
                        if (r.isSuccess) waitForReplacementServer(deadIds)
                    }
                    // Incrementing the counter signals observers to reconnect, and break ends this
                    // pass because the peer set is about to change.
                    failoverTrigger.value = failoverTrigger.value + 1
                    break
                }
                DevLog.event("Periodic peer check: demoting ${peer.server.id} (zone=${peer.server.zone}) live")
                // Keep the dead peer configured but route no traffic through it
                pushPeerAllowedIps(peer, NO_ROUTE)
                if (replacement != null) {
                    DevLog.event("Periodic peer check: promoting ${replacement.server.id} to default")
                    // The stand-in takes over all traffic
                    pushPeerAllowedIps(replacement, "0.0.0.0/0")
                    replacement.isDefault = true
                }
                peer.isDefault = false
                // Parking the key keeps later passes from re-checking this peer while the launched
                // coroutine handles its replacement.
                awaitingReplacement.add(peer.publicKeyHex)
                scope.launch { checkPeerReplacement(peer, failoverTrigger) }
            }
        }
    }
}
