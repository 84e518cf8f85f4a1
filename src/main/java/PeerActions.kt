import com.cynorio.parser.crypto.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// The settings dialog's peer actions. Each takes a server ip and works on the tunnel's peers (activePeers) by
// pushing new AllowedIPs; they run on the UI thread, like connect, so activePeers is only touched there.
private val peerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

internal const val FULL_ROUTE = "0.0.0.0/0, ::/0"
// A peer keeps some AllowedIPs; one unused host address routes nothing through it.
internal const val NO_ROUTE = "0.0.0.0/32"

private fun onPeer(work: suspend (ActivePeer) -> Unit): (String) -> Unit = { ip ->
    activePeers.firstOrNull { it.server.ip == ip }?.let { peer -> peerScope.launch { work(peer) } }
}

// The API's ranges for a zone as AllowedIPs; null when it has none or they cannot be fetched.
private suspend fun zoneRoutes(zone: String?): String? {
    val token = TokenStore.load() ?: return null
    val zones = BypassRangesClient.fetch(token).getOrNull()?.zones ?: return null
    return zones.firstOrNull { it.zone == zone }?.ranges?.takeIf { it.isNotEmpty() }?.joinToString(", ")
}

// The peer becomes the default exit; the old default is left with [oldDefaultRoutes].
private suspend fun makeDefault(peer: ActivePeer, oldDefaultRoutes: String) {
    val old = activePeers.firstOrNull { it.isDefault }
    if (old == peer || !pushPeerAllowedIps(peer, FULL_ROUTE)) return
    if (old != null) {
        pushPeerAllowedIps(old, oldDefaultRoutes)
        old.isDefault = false
    }
    peer.isDefault = true
}

// select: make that peer the default exit (all traffic); the old default carries nothing.
fun selectPeerAction(): (String) -> Unit = onPeer { makeDefault(it, NO_ROUTE) }

// pair: swap that peer with the default exit: it takes all traffic, the old default takes its zone's ranges.
fun pairPeerAction(): (String) -> Unit = onPeer { makeDefault(it, zoneRoutes(it.server.zone) ?: NO_ROUTE) }

// edit: push the peer's routes again: all traffic for the default, its zone's ranges for the others.
fun editPeerAction(): (String) -> Unit = onPeer { peer ->
    val routes = if (peer.isDefault) FULL_ROUTE else zoneRoutes(peer.server.zone) ?: return@onPeer
    pushPeerAllowedIps(peer, routes)
}

// remove: stop routing through that peer and drop it from the peers.
fun removePeerAction(): (String) -> Unit = onPeer { peer ->
    if (pushPeerAllowedIps(peer, NO_ROUTE)) activePeers.remove(peer)
}

// add: bring a cached server that is not a peer back as one carrying its zone's ranges (a removed peer is still
// in the tunnel's config with its endpoint, so it carries traffic again).
fun addPeerAction(): (String) -> Unit = { ip ->
    val server = ServerListStore.loadWithSecrets()
        .firstOrNull { s -> s.ip == ip && activePeers.none { it.server.id == s.id } }
    if (server != null && tunnelHandle >= 0) peerScope.launch {
        val peer = ActivePeer(server, Key.fromBase64(server.publicKey).toHex(), isDefault = false)
        val routes = zoneRoutes(server.zone) ?: return@launch
        if (pushPeerAllowedIps(peer, routes)) activePeers.add(peer)
    }
}
