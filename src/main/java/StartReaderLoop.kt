import java.nio.channels.Channels
import java.nio.channels.SocketChannel

/** Background reader: parses response lines and completes pending deferreds. */
internal suspend fun startReaderLoop(ch: SocketChannel) {
    try {
        val reader = Channels.newInputStream(ch).bufferedReader()
        while (true) {
            // End of stream exits the loop, and the finally block then fails pending requests.
            val line = reader.readLine() ?: break
            if (line.isBlank()) continue
            val resp = try {
                VpnDaemonClient.json.decodeFromString(DaemonResponse.serializer(), line)
            } catch (e: Exception) {
                DevLog.event("VpnDaemon: bad response line: ${e.message}")
                // A malformed line is logged and skipped so reading continues.
                continue
            }
            // A response with an unknown or already-removed id is dropped.
            VpnDaemonClient.pending.remove(resp.id)?.complete(resp)
        }
    } catch (e: Exception) {
        DevLog.event("VpnDaemon: reader stopped: ${e.javaClass.simpleName}: ${e.message}")
    } finally {
        // Fail any pending requests.
        for (id in VpnDaemonClient.pending.keys.toList()) {
            VpnDaemonClient.pending.remove(id)?.completeExceptionally(
                IllegalStateException("vpnprod connection lost"),
            )
        }
        // Cleared only after every pending request has been failed, and only while it is still this reader's
        // channel: a failed request's retry may already have connected a new one.
        if (VpnDaemonClient.channel === ch) VpnDaemonClient.channel = null
    }
}
