/**
 * Sends the token, the reason, and only the current server's zone to AuthClient.
 */
internal suspend fun replaceServerResult(token: String, currentServer: ServerInfo, reason: String): Result<Unit> =
    AuthClient.replaceServer(token, currentServer.zone, reason)
