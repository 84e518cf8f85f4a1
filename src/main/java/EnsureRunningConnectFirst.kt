/** Try connecting to the daemon. Returns true on success. */
private suspend fun ensureRunningConnectFirst(): Boolean {
    // Delegates entirely to VpnDaemonClient.tryConnect and does no retry or start here.
    return VpnDaemonClient.tryConnect()
}
