import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private var lastToggleAt: Long = 0L

private var busy by mutableStateOf(false)

private var connectAttempt by mutableStateOf(0)

private var routesUpdating by mutableStateOf(false)

private var autoReconnectCountdown by mutableStateOf<Int?>(null)

private var failoverTrigger by mutableStateOf(0)

private fun readBusy(): Boolean = busy

private fun writeBusy(v: Boolean) { busy = v }

private fun readConnectAttempt(): Int = connectAttempt

private fun writeConnectAttempt(v: Int) { connectAttempt = v }

private fun readRoutesUpdating(): Boolean = routesUpdating

private fun writeRoutesUpdating(v: Boolean) { routesUpdating = v }

private fun readAutoReconnectCountdown(): Int? = autoReconnectCountdown

fun writeAutoReconnectCountdown(v: Int?) { autoReconnectCountdown = v }

fun readFailoverTrigger(): Int = failoverTrigger

fun writeFailoverTrigger(v: Int) { failoverTrigger = v }

// Lets at most one toggle through per 500 ms.
private fun toggleAllowed(): Boolean {
    val now = System.currentTimeMillis()
    // The window runs from the last allowed toggle, not the last attempt, because lastToggleAt
    // changes only when a toggle passes. The first call always passes, since it starts at 0.
    if (now - lastToggleAt < 500L) return false
    lastToggleAt = now
    return true
}

private var dialogError by mutableStateOf<String?>(null)

private var deviceLimitDialog by mutableStateOf(false)

private var claimingSlot by mutableStateOf(false)

private var serverMessage by mutableStateOf<String?>(null)

private fun readDialogError(): String? = dialogError

private fun writeDialogError(v: String?) { dialogError = v }

private fun readDeviceLimitDialog(): Boolean = deviceLimitDialog

fun writeDeviceLimitDialog(v: Boolean) { deviceLimitDialog = v }

private fun readClaimingSlot(): Boolean = claimingSlot

private fun writeClaimingSlot(v: Boolean) { claimingSlot = v }

private fun claimDeviceSlot(scope: CoroutineScope) {
    // This is set before launch so the claim shows as in progress at once. Every path below clears
    // it again.
    writeClaimingSlot(true)
    scope.launch {
        val token = TokenStore.load() ?: run {
            writeClaimingSlot(false)
            return@launch
        }
        DevicesClient.claimSlot(token)
            .onSuccess {
                // The claim succeeded, so the server list is refreshed. A failed fetch is ignored
                // and the dialog still closes.
                ServersClient.fetch(token).onSuccess { servers ->
                    ServerListStore.save(servers)
                }
                writeDeviceLimitDialog(false)
            }
            .onFailure { e ->
                DevLog.event("claimSlot failed: ${e.message}")
                // On failure the device limit dialog stays open and shows the error.
                writeDialogError(strings().failedToClaimSlot(e.message))
            }
        writeClaimingSlot(false)
    }
}

private fun readServerMessage(): String? = serverMessage

fun writeServerMessage(v: String?) { serverMessage = v }
