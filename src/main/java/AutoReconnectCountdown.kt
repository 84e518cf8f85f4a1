import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/**
 * Auto-reconnect: when logged in, the last session was connected and no tunnel is up,
 * counts down three seconds and then connects again.
 */
suspend fun autoReconnectCountdown(
    isLoggedIn: MutableState<Boolean>,
    countdown: MutableState<Int?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    deviceLimitDialog: MutableState<Boolean>,
    dialogError: MutableState<String?>,
    connectAttempt: MutableState<Int>,
    routesUpdating: MutableState<Boolean>,
) {
    // These conditions are checked once, before the countdown, and are not checked again during
    // the three seconds.
    if (isLoggedIn.value && WasConnectedStore.load() && tunnelHandle < 0) {
        for (s in 3 downTo 1) {
            countdown.value = s
            delay(1.seconds)
        }
        // Cleared before connecting, so the countdown shows 3, 2, 1 and then disappears.
        countdown.value = null
        connect(scope, busy, status, deviceLimitDialog, dialogError, connectAttempt, routesUpdating)
    }
}
