import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Full reconnect requested through failoverTrigger (e.g. by checkPeerReplacement).
 * Disconnects, waits until the tunnel handle is gone, keeps at least 550 ms between
 * the disconnect and the new connect, then connects again.
 */
suspend fun reconnectAfterFailover(
    failoverTrigger: MutableState<Int>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    dialogError: MutableState<String?>,
    deviceLimitDialog: MutableState<Boolean>,
    connectAttempt: MutableState<Int>,
    routesUpdating: MutableState<Boolean>,
) {
    // Zero means the trigger has never been incremented, so no reconnect is wanted.
    if (failoverTrigger.value == 0) return
    val cycleStart = System.currentTimeMillis()
    disconnect(scope, busy, status, dialogError)
    // Polls every 100 ms until disconnect has released the tunnel handle.
    while (tunnelHandle >= 0) delay(100L)
    val elapsed = System.currentTimeMillis() - cycleStart
    // Example: if the handle is gone after 200 ms, this waits 350 ms more. At 700 ms there is no
    // extra wait.
    if (elapsed < 550L) delay(550L - elapsed)
    connect(scope, busy, status, deviceLimitDialog, dialogError, connectAttempt, routesUpdating)
}
