/**
 * Start the service via pkexec (polkit prompt). Returns true only if
 * systemctl exits 0.
 */
private suspend fun ensureRunningStartViaPkexec(): Boolean {
    // False covers both a non-zero systemctl exit and any thrown exception.
    return VpnServiceControl.startViaPkexec()
}
