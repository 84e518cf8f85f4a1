package com.cynorio.parser

/** The [Interface] section: only the key; addresses and DNS are the daemon's business. */
data class InterfaceSection(val privateKey: String)

/** One [Peer]; [allowedIps] is the comma-separated list as written in the file. */
data class PeerSection(
    val publicKey: String,
    val allowedIps: String,
    val endpoint: String?,
    val presharedKey: String?,
)

/** A WireGuard config in the wg-quick text form that the daemon reads. */
data class Config(val interfaceSection: InterfaceSection, val peers: List<PeerSection>) {
    fun asQuickString(): String = buildString {
        append("[Interface]\n")
        append("PrivateKey = ${interfaceSection.privateKey}\n")
        for (p in peers) {
            append("\n[Peer]\n")
            append("PublicKey = ${p.publicKey}\n")
            // Null fields are left out: a missing Endpoint tells the daemon to keep the one it has.
            p.presharedKey?.let { append("PresharedKey = $it\n") }
            append("AllowedIPs = ${p.allowedIps}\n")
            p.endpoint?.let { append("Endpoint = $it\n") }
        }
    }
}
