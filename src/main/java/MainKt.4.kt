import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Negative means no active tunnel.
 */
private var tunnelHandle = -1
private var connectedServerId: String? = null
private var connectedServerZone: String? = null
private val activePeers = mutableListOf<ActivePeer>()

/** Disconnect the currently-active tunnel (if any). */
private fun disconnect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    dialogError: MutableState<String?>
) {
    // Ignores clicks while a connect or disconnect is still running, so two coroutines never act
    // on one handle.
    if (busy.value) return
    val handle = tunnelHandle
    if (handle < 0) return

    if (!toggleAllowed()) return

    busy.value = true
    status.value = ConnStatus.Disconnecting
    DevLog.event("Disconnect clicked, handle=$handle")
    scope.launch {
        try {
            VpnDaemonClient.turnOff(handle)
            DevLog.event("turnOff called")
            // Dump firewall state right after turnOff.
            DevLog.snapshotFirewallState()
            // State is reset only after turnOff returns; if it throws, the handle is kept so a
            // later disconnect can retry it.
            tunnelHandle = -1
            connectedServerId = null
            connectedServerZone = null
            activePeers.clear()
            status.value = ConnStatus.Disconnected
            WasConnectedStore.save(false)
            SniTray.updateConnectionState(false)
        } catch (e: Exception) {
            DevLog.event("Disconnect failed: " + e.javaClass.simpleName + ": " + e.message)
            dialogError.value =
                if (e is VpnServiceStartFailedException) strings().cannotStartServiceReason(e.message)
                else strings().cannotDisconnectReason(e.message)
            // On failure the UI goes back to Connected with the same handle, matching the
            // untouched tunnelHandle.
            status.value = ConnStatus.Connected(handle)
        }
        // Reached after both success and a caught exception, so the busy flag is released either
        // way.
        busy.value = false
    }
}

/** Minimize glyph: a horizontal bar across the middle of the canvas. */
private fun DrawScope.drawMinimizeGlyph(color: Color) {
    drawLine(
        color,
        Offset(0f, size.height / 2f),
        Offset(size.width, size.height / 2f),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}

/** Close glyph: two diagonals forming an ×. */
private fun DrawScope.drawCloseGlyph(color: Color) {
    drawLine(
        color,
        Offset(0f, 0f),
        Offset(size.width, size.height),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
    drawLine(
        color,
        Offset(size.width, 0f),
        Offset(0f, size.height),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}
