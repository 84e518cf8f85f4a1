import androidx.compose.runtime.MutableState

/**
 * Asks the backend to replace the server of the current peer; once a replacement
 * server is available, triggers a full reconnect.
 */
suspend fun checkPeerReplacement(peer: ActivePeer, failoverTrigger: MutableState<Int>) {
    val connectedZone = peer.server.zone
    val token = TokenStore.load()
    if (connectedZone == null || token == null) return
    val res = withAuthRetry(token) { tok ->
        AuthClient.replaceServer(tok, connectedZone, "handshake_timeout")
    }.first
    DevLog.event("replaceServer(zone=$connectedZone, reason=handshake_timeout, override peer) -> ${if (res.isSuccess) "ok" else "failed: ${res.exceptionOrNull()?.message}"}")
    res.onSuccess {
        // Replacement scheduled: wait until it shows up, then do a full reconnect.
        if (waitForReplacementServer(setOf(peer.server.id)) != null) {
            DevLog.event("Periodic peer check: replacement ready for zone $connectedZone - full reconnect")
            // Incrementing makes each request a new value that reconnectAfterFailover reacts to.
            failoverTrigger.value += 1
        }
    }
}
