import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

// The application's root composable: it keeps the window, tray and login state,
// starts the effects that react to them, and draws the main window.
// Members used here but declared elsewhere:
//   private fun trayIconImage(size: Int): java.awt.image.BufferedImage
//   splashContent (main window content)
//   loginEffect, deviceLimitEffect, statusEffect, tunnelEffect, reconnectEffect,
//   failoverEffect, trayEffect, startupEffect (bodies of the LaunchedEffects below)
object MainKt {
  /**
   * -1 means no tunnel. Any value ≥ 0 is read when the status state is first created, so a running
   * tunnel shows as "Connected" from the start.
   */
  private var tunnelHandle: Int = -1

  @Composable
  private fun runAppContent(
    startMinimized: Boolean,
    splashWindow: java.awt.Window,
    applicationScope: ApplicationScope,
  ) {
    // Persist position only — size is fixed. Without a saved position the window is centered.
    val windowState = rememberWindowState(
      position = WindowPositionStore.load() ?: WindowPosition(Alignment.Center),
      size = DpSize(360.dp, 720.dp),
    )
    // Visibility of the main window — toggled by the tray. Initial = !startMinimized.
    val isWindowVisible = remember { mutableStateOf(!startMinimized) }
    // Login is judged only by whether a saved token exists. Flipping this value cancels and
    // restarts every effect keyed on it.
    val isLoggedIn = remember { mutableStateOf(TokenStore.load() != null) }
    val showDebug = remember { mutableStateOf(false) }
    // Restore the connection state: handle ≥ 0 means a tunnel is already running, so the UI starts as "Connected".
    val status = remember {
      mutableStateOf<ConnStatus>(
        if (tunnelHandle >= 0) ConnStatus.Connected(tunnelHandle) else ConnStatus.Disconnected,
      )
    }
    val busy = remember { mutableStateOf(false) }
    // Counter of connect attempts.
    val connectAttempt = remember { mutableStateOf(0) }
    val routesUpdating = remember { mutableStateOf(false) }
    // null = no countdown; otherwise the number of seconds until the automatic reconnect attempt.
    val autoReconnectCountdown = remember { mutableStateOf<Int?>(null) }
    // Bumped to (re)start the failover LaunchedEffect; the previous run is cancelled first.
    val failoverTrigger = remember { mutableStateOf(0) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    val deviceLimitDialog = remember { mutableStateOf(false) }
    // True while a device slot is being claimed.
    val claimingSlot = remember { mutableStateOf(false) }
    // Coroutines launched in this scope are cancelled only when this composable leaves
    // composition. Login changes and failover bumps do not cancel them.
    val scope = rememberCoroutineScope()
    val serverMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on isLoggedIn.value, so this run is cancelled and started again on every login or
    // logout.
    LaunchedEffect(isLoggedIn.value) {
      loginEffect(isLoggedIn, serverMessage, failoverTrigger)
    }

    LaunchedEffect(isLoggedIn.value) { deviceLimitEffect(isLoggedIn, deviceLimitDialog) }

    LaunchedEffect(isLoggedIn.value) { statusEffect(isLoggedIn) }

    LaunchedEffect(isLoggedIn.value) { tunnelEffect(isLoggedIn) }

    // Automatic reconnect after an unexpected tunnel death.
    LaunchedEffect(isLoggedIn.value) {
      reconnectEffect(
        isLoggedIn, autoReconnectCountdown, scope, busy, status, deviceLimitDialog, dialogError,
        connectAttempt, routesUpdating,
      )
    }

    // Countdown → connect sequence. key=failoverTrigger: the running instance is cancelled on every bump.
    LaunchedEffect(failoverTrigger.value) {
      // Receives failoverTrigger itself, so a run can bump its own key and restart the sequence.
      failoverEffect(
        failoverTrigger, scope, busy, status, dialogError, deviceLimitDialog, connectAttempt,
        routesUpdating,
      )
    }

    LaunchedEffect(isLoggedIn.value) { trayEffect(scope, isLoggedIn, failoverTrigger) }

    // Stays false until startupEffect sets it. Until then, closing the window quits the
    // application.
    val sniTrayActive = remember { mutableStateOf(false) }

    // Runs once at startup.
    LaunchedEffect(Unit) {
      startupEffect(
        windowState, isWindowVisible, scope, sniTrayActive, busy, status, deviceLimitDialog,
        dialogError, connectAttempt, routesUpdating, startMinimized, applicationScope,
      )
    }

    // Close handler depending on the tray mode:
    // • SNI up → the X hides the window.
    // • SNI down → quitting.
    val requestClose: () -> Unit = if (sniTrayActive.value) {
      // Each branch remembers its own lambda. A change of sniTrayActive switches which lambda is
      // used. The window content gets the same requestClose, so its close control follows the same
      // rule.
      remember { { isWindowVisible.value = false } }
    } else {
      remember(applicationScope) { { applicationScope.exitApplication() } }
    }

    // Compose Desktop requires a transparent window to be undecorated, so these two flags must
    // change together.
    Window(
      onCloseRequest = requestClose,
      state = windowState,
      visible = isWindowVisible.value,
      // On dev: a "(dev)" suffix in the title so dev and prod are easier to tell apart.
      title = if (environment == Environment.PRODUCTION) "Vipon" else "Vipon (dev)",
      icon = remember { BitmapPainter(trayIconImage(64).toComposeImageBitmap()) },
      // Fixed-size window without the native decorations.
      undecorated = true,
      transparent = true,
      resizable = false,
    ) {
      splashContent(
        splashWindow,
        windowState,
        isWindowVisible,
        requestClose,
        scope,
        showDebug,
        isLoggedIn,
        dialogError,
        serverMessage,
        deviceLimitDialog,
        claimingSlot,
        status,
        applicationScope,
        busy,
        routesUpdating,
        connectAttempt,
        autoReconnectCountdown,
      )
    }
  }
}
