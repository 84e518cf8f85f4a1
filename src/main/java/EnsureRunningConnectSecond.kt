/** Second connection attempt. */
private suspend fun ensureRunningConnectSecond(): Boolean {
    // Makes the same tryConnect call as ensureRunningConnectFirst, with no extra handling.
    return VpnDaemonClient.tryConnect()
}
