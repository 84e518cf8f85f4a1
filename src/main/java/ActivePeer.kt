/**
 * A live tunnel: a server, its WireGuard public key, and whether it is the
 * current default exit (internet is routed through it).
 */
data class ActivePeer(val server: ServerInfo, val publicKeyHex: String, var isDefault: Boolean)
