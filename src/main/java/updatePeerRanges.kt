import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.updatePeerRanges(zoneRangesMap: Map<String, List<String>>) {
    // Every peer after the first is an override peer for its server's zone.
    for (p in activePeers.drop(1)) {
        // A zone with no entry or an empty list gets no push.
        val ranges = zoneRangesMap[p.server.zone] ?: continue
        if (ranges.isEmpty()) continue
        // Each push runs in its own coroutine, so this returns without waiting.
        launch { pushPeerAllowedIps(p, ranges.joinToString(",")) }
    }
}
