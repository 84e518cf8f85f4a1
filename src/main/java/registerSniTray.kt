/*
 * Registers a system tray icon off the UI thread and stores in sniTrayActiveState whether
 * registration succeeded. The lambdas given to the tray un-minimize and show the window, toggle
 * its visibility, or start connect and disconnect with the caller's shared states. QuitAction is
 * built from the application scope. After registration, the tray menu is synced with a connection
 * that already exists. Visibility is forced on when there is no tray.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerSniTray(
    startMinimized: Boolean,
    windowState: WindowState,
    isWindowVisibleState: MutableState<Boolean>,
    application: ApplicationScope,
    scope: CoroutineScope,
    sniTrayActiveState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    statusState: MutableState<ConnStatus>,
    deviceLimitDialogState: MutableState<Boolean>,
    dialogErrorState: MutableState<String?>,
    connectAttemptState: MutableState<Int>,
    routesUpdatingState: MutableState<Boolean>,
) {
    // tryRegister runs on Dispatchers.IO, and its Boolean result is assigned after control returns
    // to the caller's context.
    sniTrayActiveState.value = withContext(Dispatchers.IO) {
        SniTray.tryRegister(
            trayIconImage(),
            {
                // Clearing isMinimized before making the window visible keeps it from being shown
                // while still iconified.
                windowState.isMinimized = false
                isWindowVisibleState.value = true
            },
            QuitAction(application),
            {
                connect(
                    scope,
                    busyState,
                    statusState,
                    deviceLimitDialogState,
                    dialogErrorState,
                    connectAttemptState,
                    routesUpdatingState
                )
            },
            {
                disconnect(scope, busyState, statusState, dialogErrorState)
            },
            {
                windowState.isMinimized = false
                // This flips visibility rather than setting it, so the same action both shows and
                // hides the window.
                isWindowVisibleState.value = !isWindowVisibleState.value
            },
        )
    }
    // Records whether the tray registered, which decides the minimized-start fallback below.
    DevLog.event("SniTray.tryRegister() -> ${sniTrayActiveState.value}")
    // A tunnel found on startup is already Connected: the menu offers Disconnect for it.
    if (statusState.value is ConnStatus.Connected) SniTray.updateConnectionState(true)
    // Without a tray icon a minimized start would leave no way to reach the window.
    if (!sniTrayActiveState.value && startMinimized) {
        isWindowVisibleState.value = true
    }
}
