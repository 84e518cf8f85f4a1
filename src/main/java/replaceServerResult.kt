/**
 * Only the current server's zone and the reason are passed on.
 */
internal suspend fun replaceServerResult(t: String, currentServer: ServerInfo, reason: String): Result<Unit> =
    AuthClient.replaceServer(t, currentServer.zone, reason)
