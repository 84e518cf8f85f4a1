import com.cynorio.parser.Config
import com.cynorio.parser.InterfaceSection
import com.cynorio.parser.PeerSection

/**
 * One config for several exits: the first server is the default exit (all IPv4 and IPv6), every
 * other server carries only its zone's ranges. A server whose zone has no ranges is left out, as a
 * peer with no AllowedIPs would carry nothing. Returns the text and the servers in peer order.
 */
fun buildMultiExitConfigText(
    servers: List<ServerInfo>,
    zoneRanges: Map<String, List<String>>,
    privateKeyBase64: String,
): Pair<String, List<ServerInfo>> {
    val default = servers.first()
    val others = servers.drop(1).filter { !zoneRanges[it.zone].isNullOrEmpty() }
    val peers = listOf(default to FULL_ROUTE) +
        others.map { it to zoneRanges.getValue(it.zone!!).joinToString(", ") }
    val config = Config(
        InterfaceSection(privateKey = privateKeyBase64),
        peers.map { (s, allowed) ->
            PeerSection(publicKey = s.publicKey, allowedIps = allowed, endpoint = s.endpoint, presharedKey = s.presharedKey)
        },
    )
    return config.asQuickString() to peers.map { it.first }
}
