/**
 * Checks whether a newer release exists by comparing the running app's version
 * (the `vpnpro.version` system property) against the server's latest published
 * update for Linux.
 */
object AppUpdateChecker {
    /** The running app version, or null when it isn't set, which disables the check. */
    private fun currentVersion(): String? =
        System.getProperty("vpnpro.version")

    /** The newer available release, or null if up to date or the check can't apply.
     *  Fails ([Result.failure]) when fetching the latest version fails, so callers can
     *  tell "up to date" apart from "couldn't check". */
    suspend fun checkForUpdate(): Result<AppVersionInfo?> {
        val current = currentVersion() ?: return Result.success(null)
        val latest = AppVersionsClient.fetchLatest("linux")
            .onFailure { DevLog.event("AppUpdateChecker: fetchLatest failed: ${it.message}") }
            .getOrElse { return Result.failure(it) }
        DevLog.event("AppUpdateChecker: current=$current latest=${latest.version}")
        // Identical version strings skip the numeric compare and report up to date.
        return Result.success(latest.takeIf { it.version != current && isNewerVersion(it.version, current) })
    }

    /**
     * True when [candidate] is strictly newer than [current], compared
     * numerically per dot-separated component — so "1.10.0" > "1.9.0" (a plain
     * string compare gets this wrong). Any non-numeric component falls back to
     * `candidate != current`.
     */
    private fun isNewerVersion(candidate: String, current: String): Boolean {
        val candidateParts = candidate.split(".").map { it.toIntOrNull() }
        val currentParts = current.split(".").map { it.toIntOrNull() }
        // A suffix such as "1.2.0-beta" makes a component null, so any differing string then
        // counts as newer, even an older one.
        if (candidateParts.any { it == null } || currentParts.any { it == null }) {
            return candidate != current
        }
        val len = maxOf(candidateParts.size, currentParts.size)
        for (i in 0 until len) {
            // Missing components count as zero: "1.2" against "1.2.0" compares equal, so it is not
            // newer.
            val c = candidateParts.getOrNull(i) ?: 0
            val cur = currentParts.getOrNull(i) ?: 0
            if (c != cur) return c > cur
        }
        return false
    }
}
