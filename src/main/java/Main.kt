/*
 * Runs a single-instance Compose Desktop VPN client: runApp takes a file lock, shows an AWT
 * splash, loads the native backend, adopts any tunnel the daemon already runs, then hosts
 * runAppContent, which holds the window, login and connection state and starts the background
 * effects. Connection state lives in top-level vars (tunnelHandle, connectedServerId, activePeers)
 * that connect, disconnect, the debug and settings views and quit all share. connect fetches
 * servers and bypass ranges, brings up a multi-exit tunnel through VpnDaemonClient, waits for a
 * WireGuard handshake and a reachability probe, tries replacement servers on failure, then applies
 * routes for the chosen mode.
 */
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.cynorio.backend.SiteIpPool
import com.cynorio.backend.loadBackendNativeLibrary
import com.cynorio.parser.Config
import com.cynorio.parser.InterfaceSection
import com.cynorio.parser.PeerSection
import com.cynorio.parser.crypto.Key
import java.awt.MouseInfo
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Wordmark ImageBitmap (shared) ─────────────────────────────────────────────
// Loaded once from classpath images/wordmark-{amber,ember}.png and cached.
val wordmarkBitmapAmber: ImageBitmap by lazy {
    // The PNG is read through the thread's context class loader on first access, not at startup,
    // so a missing resource surfaces as an IllegalStateException the first time the light-theme
    // title bar is drawn.
    Thread.currentThread().contextClassLoader
        .getResourceAsStream("images/wordmark-amber.png")
        ?.let { ImageIO.read(it).toComposeImageBitmap() }
        ?: error("images/wordmark-amber.png missing from resources")
}
/**
 * Dark-theme counterpart; AppTitleBar picks this bitmap when vpnPrefersDarkTheme() is true and the
 * amber one otherwise, and each lazy value decodes its file at most once.
 */
val wordmarkBitmapEmber: ImageBitmap by lazy {
    Thread.currentThread().contextClassLoader
        .getResourceAsStream("images/wordmark-ember.png")
        ?.let { ImageIO.read(it).toComposeImageBitmap() }
        ?: error("images/wordmark-ember.png missing from resources")
}

// ── Tunnel helpers ────────────────────────────────────────────────────────────

// A peer whose WG tunnel could not be established.
internal data class FailedPeer(
    val tunnelIp: String,
    val privateKey: String,
    val endpoint: String,
    val zone: String,
    val wgPublicKey: String,
    val error: String,
)

// Outcome of a single connect(serverId) attempt.
private sealed class SingleAttemptOutcome {
    data class Connected(val connectedAsId: String) : SingleAttemptOutcome()
    data class NotAssigned(val queued: Boolean, val alreadyRequested: Boolean) :
        SingleAttemptOutcome()
    data class NetworkError(val message: String) : SingleAttemptOutcome()
}

/**
 * This one name is passed to createInterface, turnOn, destroyInterface and every route update, and
 * is shown on the debug screen, so changing it changes the interface the daemon manages.
 */
internal const val IFACE_NAME = "vpnpro0"

// ── Retry policy for connect ─────────────────────────────────────────────────
private const val MAX_CONNECT_ATTEMPTS = 3
// Exponential backoff 2s → 4s → ..., capped at 8s.
private fun retryDelayMillis(attempt: Int): Long = (2_000L shl (attempt - 1)).coerceAtMost(8_000L)

/**
 * -1 means no tunnel; every check in this file treats a value >= 0 as "tunnel up". connect sets it
 * only after a verified connection, runApp sets it from the daemon's active handle at startup, and
 * disconnect resets it to -1.
 */
internal var tunnelHandle   = -1
/**
 * Assigned together with the zone only once the handshake and traffic checks pass, and cleared
 * together with it in disconnect.
 */
internal var connectedServerId: String? = null  // which server the tunnel is pointed at
private var connectedServerZone: String? = null  // zone of the connected server

/**
 * Rebuilt by connect from the servers in the config, in their order, with index 0 flagged as the
 * default peer; cleared on disconnect. The debug panel, settings dialog, appContent and
 * applyZoneRoutes all read it.
 */
internal val activePeers   = mutableListOf<ActivePeer>()

// Timestamp of the last toggle, used to rate-limit the toggle button.
private var lastToggleAt = 0L

// ── Tray icon builder ─────────────────────────────────────────────────────────

private val trayIconSource: BufferedImage by lazy {
    // Decoded once; trayIconImage scales this source for every requested size, and the window icon
    // triggers the first decode when runAppContent composes the Window.
    val stream = Thread.currentThread().contextClassLoader
        .getResourceAsStream("images/logo-badge.png")
        ?: error("images/logo-badge.png missing from resources")
    // The badge image is decoded here, on the first read of trayIconSource.
    ImageIO.read(stream)
}

// Holds the lock-file handle for the life of the process.
private var singleInstanceLockFile: RandomAccessFile? = null

/**
 * Initialized from ConnectModeStore when the file's top-level state is first touched; because it
 * is Compose state, screens that read it through getConnectMode recompose when setConnectMode
 * changes it.
 */
private var connectMode by mutableStateOf(ConnectModeStore.load())

// ── User-facing theme override ────────────────────────────────────────────────
// Overrides the OS-level isSystemInDarkTheme() when the user flips the toggle.
// Persisted via ThemeStore so the choice survives relaunches.
// VPNPRO_THEME=dark|light still wins over this (env var takes precedence in vpnPrefersDarkTheme).
private var themeOverride by mutableStateOf(ThemeStore.load())

/**
 * Takes the theme currently shown rather than the stored override, so the first flip from a
 * system-derived theme stores an explicit value; from then on that value wins over the OS setting.
 */
internal fun toggleTheme(currentlyDark: Boolean) {
    // Example: the system is dark and no override is stored, so currentlyDark is true and the
    // stored override becomes false (light).
    val next = !currentlyDark
    // Setting the Compose state first recomposes every reader of vpnPrefersDarkTheme right away;
    // the save only affects the next launch.
    themeOverride = next
    ThemeStore.save(next)
}

// ── Theme detection ───────────────────────────────────────────────────────────
// Priority (highest first):
//   1. VPNPRO_THEME env var — "dark" forces dark, "light" forces light.
//   2. User override via the toggle (persisted across relaunches).
//   3. isSystemInDarkTheme().
@Composable
internal fun vpnPrefersDarkTheme(): Boolean {
    // Read on every call, so the variable is honored without a restart of the composition;
    // lowercasing makes "DARK" or "Light" work too.
    val forced = System.getenv("VPNPRO_THEME")?.lowercase()
    if (forced == "dark") return true
    // Any other value, including an empty one, falls through to the override and system checks.
    if (forced == "light") return false
    // A null override means the user never toggled, so the OS dark-mode setting decides.
    return themeOverride ?: isSystemInDarkTheme()
}

/**
 * Builds a DebugSnapshot from the stores and top-level connection state during composition and
 * hands it to DebugScreen; values are read afresh on each recomposition, not cached.
 */
@Composable
fun DebugPanel(statusState: MutableState<ConnStatus>, showDebugState: MutableState<Boolean>) {
    // Collect the values shown on the debug screen. Only whether a token is present is
    // shown, never the token value.
    val status = currentStatus(statusState)
    // Only presence is computed here; the token text never reaches the snapshot.
    val hasToken = TokenStore.load() != null
    // The pair's second element is taken as epoch seconds and printed as a UTC Instant.
    val refresh = RefreshTokenStore.load()
    val refreshLine = if (refresh != null) "present, expires ${Instant.ofEpochSecond(refresh.second)}" else "absent"

    val state = DebugSnapshot(
        deviceId = DeviceIdStore.id,
        applicationId = ApplicationIdStore.id,
        publicKeyB64 = ClientKeyStore.publicKey.toBase64(),
        tokenPresent = hasToken,
        refreshTokenLine = refreshLine,
        realCountry = RealCountryStore.load(),
        interfaceName = IFACE_NAME,
        tunnelHandle = if (tunnelHandle >= 0) tunnelHandle.toString() else "none",
        wasConnected = WasConnectedStore.load(),
        systemHasRoutableIpv6 = systemHasRoutableIpv6(),
        ipv6StateLine = when {
            // Order matters: an empty peer list is reported first, so the other two branches
            // describe only a live connection.
            activePeers.isEmpty() -> "depends on server (not connected right now)"
            // One dual-stack peer is enough for the line to report IPv6 as active.
            activePeers.any { it.server.ipv6 != null } -> "active (connected server supports dual-stack)"
            else -> "not active (connected server has no IPv6)"
        },
        serverList = ServerListStore.load(),
        peers = activePeers.map { peer ->
            val peerZone = if (peer.isDefault) "${peer.server.zone} (default)" else peer.server.zone
            // Id and hex public key are cut to their first 8 characters, so a key starting
            // "a1b2c3d4e5" shows as "a1b2c3d4…".
            val peerInfo = "${peer.server.id.take(8)}… ${peer.publicKeyHex.take(8)}…"
            // Each pair becomes (zone label, short id and key) for one row of the peer list.
            peerZone to peerInfo
        },
    )

    // Closing only flips the shared showDebug flag; the caller decides what to show instead.
    DebugScreen(status = status, state = state, onClose = { setShowDebug(showDebugState, false) })
}

// Record a message in the in-app event log.
fun logEvent(msg: String) = DevLog.event(msg)

// Successful login: store the session tokens, the reported country and, if given, the
// code, then switch to the logged-in view.
internal fun onLoggedIn(
    isLoggedInState: MutableState<Boolean>,
    token: String,
    refreshToken: String,
    refreshTokenExpiration: Long,
    realCountry: String?,
    code: String?,
) {
    // The access token is stored first; all store writes come before the login flag flips.
    TokenStore.save(token)
    // The refresh token is kept with its expiry in epoch seconds, the same unit DebugPanel prints.
    RefreshTokenStore.save(refreshToken, refreshTokenExpiration)
    // Saved even when null, passing the reported value straight to the store.
    RealCountryStore.save(realCountry)
    // A null code leaves any code stored earlier untouched.
    code?.let { CodeStore.save(it) }
    // Flipped last so the effects keyed on isLoggedIn, which restart on this change, run after the
    // session is already stored.
    setLoggedIn(isLoggedInState, true)
}

// Show a login error in the error dialog.
private fun showLoginError(dialogErrorState: MutableState<String?>, error: String) {
    // Setting the shared dialog state is all it takes; the window shows it as the error dialog.
    setDialogError(dialogErrorState, error)
}

// Renders the login flow and persists the resulting session via [onLoggedIn].
@Composable
internal fun LoginContent(
    isDark: Boolean,
    isLoggedInState: MutableState<Boolean>,
    dialogErrorState: MutableState<String?>,
    showDebugState: MutableState<Boolean>,
) {
    // Identity values come straight from the stores; the theme callback captures this
    // composition's isDark, and a login result is routed through onLoggedIn with the window's
    // state holders.
    LoginScreen(
        deviceId = DeviceIdStore.id,
        applicationId = ApplicationIdStore.id,
        publicKeyB64 = ClientKeyStore.publicKey.toBase64(),
        defaultDeviceName = defaultDeviceName(),
        isDark = isDark,
        onToggleTheme = { toggleTheme(isDark) },
        onEvent = ::logEvent,
        onLoggedIn = { token, refreshToken, refreshTokenExpiration, realCountry, code ->
            onLoggedIn(isLoggedInState, token, refreshToken, refreshTokenExpiration, realCountry, code)
        },
        onError = { error -> showLoginError(dialogErrorState, error) },
        onOpenDebug = { setShowDebug(showDebugState, true) },
    )
}

// Apply the chosen mode, then persist it for the next launch.
internal fun onConnectModeChanged(mode: ConnectMode) {
    // Memory first so the UI reflects the choice at once; persisting second means a failed save
    // still leaves the current session using the new mode.
    setConnectMode(mode)
    // The stored mode is what connectMode starts from on the next launch.
    ConnectModeStore.save(mode)
}

// Persist the chosen sites list mode.
internal fun onSitesListModeChanged(mode: SitesListMode) = SitesListModeStore.save(mode)

// Store a site, replacing an existing entry for it.
internal fun onSiteAdded(site: SiteInfo) = SitesStore.addOrReplace(site)

internal fun onSiteRemoved(siteId: String) = SitesStore.remove(siteId)

// Ignores the value.
internal fun noOpString(value: String) = Unit

private fun logMenuEvent(msg: String) = DevLog.event(msg)

/**
 * Shows the settings dialog with the current exit IPs; the peer callbacks are remembered without
 * keys, so they are built once while the dialog stays in composition.
 */
@Composable
private fun settingsDialogContent(
    app: ApplicationScope,
    isConnectedForSettings: Boolean,
    settings: SettingsDialogData,
    onDismissSettings: () -> Unit,
) {
    // A snapshot of activePeers at composition time; the list is a plain mutable list, not Compose
    // state.
    val ips = activePeers.map { it.server.ip }
    val onAddPeer = remember { addPeerAction() }
    val onEditPeer = remember { editPeerAction() }
    val onPairPeer = remember { pairPeerAction() }
    val onRemovePeer = remember { removePeerAction() }
    val onSelectPeer = remember { selectPeerAction() }
    // Keyed on app, so the exit callback is rebuilt if a different ApplicationScope is passed. Exit turns the
    // tunnel off before quitting.
    val onExit = remember(app) { QuitAction(app) }
    SettingsDialog(
        isConnected = isConnectedForSettings,
        peerIps = ips,
        onAddPeer = onAddPeer,
        showServerIp = true,
        onEditPeer = onEditPeer,
        onPairPeer = onPairPeer,
        onRemovePeer = onRemovePeer,
        onSelectPeer = onSelectPeer,
        onExit = onExit,
        onDismiss = onDismissSettings,
    )
}

/**
 * Shows the profile dialog; log-out closes the dialog, requests a disconnect when a tunnel is up,
 * wipes the session stores and key pair, then returns to the login view.
 */
@Composable
private fun profileDialogContent(
    scope: CoroutineScope,
    isLoggedIn: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    dialogError: MutableState<String?>,
    profileData: SettingsDialogData,
    onDismissProfile: () -> Unit,
) {
    // Both values come from the same store read, one as a presence flag and one as the text.
    val hasCode = CodeStore.load() != null
    val code = CodeStore.load()
    // Passed as a function so the dialog reads the token when it needs it rather than at
    // composition.
    val loadToken = remember { { TokenStore.load() } }
    // Keyed on the dismiss callback and scope, so a new dismiss lambda or scope rebuilds the
    // log-out action.
    val onLogOut = remember(onDismissProfile, scope) {
        {
            onDismissProfile()
            // disconnect launches its work in a coroutine and returns at once; its own busy,
            // no-tunnel and rate-limit guards still apply.
            if (tunnelHandle >= 0) {
                disconnect(scope, busy, status, dialogError)
            }
            TokenStore.clear()
            RefreshTokenStore.clear()
            // A fresh client key pair means the next login registers a different public key.
            ClientKeyStore.regenerate()
            ServerListStore.clear()
            CodeStore.clear()
            SitesStore.clear()
            // Setting this restarts every LaunchedEffect keyed on the login flag and swaps the
            // main view back to login.
            isLoggedIn.value = false
        }
    }
    // ProfileDialog receives the code, the settings data and the two callbacks; dismissing it
    // calls onDismissProfile.
    ProfileDialog(
        hasCode = hasCode,
        code = code,
        profileData = profileData,
        loadToken = loadToken,
        onLogOut = onLogOut,
        onDismiss = onDismissProfile,
    )
}

/**
 * Lays out the rounded, bordered window body: the custom title bar on top and a Surface that takes
 * the remaining height for the main screen.
 */
@Composable
private fun MainWindowLayout(frameWindowScope: FrameWindowScope, windowState: WindowState, requestClose: () -> Unit, coroutineScope: CoroutineScope, showDebug: MutableState<Boolean>, isLoggedIn: MutableState<Boolean>, dialogError: MutableState<String?>, serverMessage: MutableState<String?>, deviceLimitDialog: MutableState<Boolean>, claimingSlot: MutableState<Boolean>, status: MutableState<ConnStatus>, applicationScope: ApplicationScope, busy: MutableState<Boolean>, routesUpdating: MutableState<Boolean>, connectAttempt: MutableState<Int>, autoReconnectCountdown: MutableState<Int?>) {
    // Clip and border share the same 20 dp rounded shape, so the border follows the clipped
    // corners of the transparent window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, vpnBorderColor(), RoundedCornerShape(20.dp)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Only sets the window state's flag; MainWindowContent's effect reacts to that flag.
        val onAppMinimize = remember(windowState) { { windowState.isMinimized = true } }
        // AppTitleBar needs the window scope for dragging, so it is called on frameWindowScope.
        frameWindowScope.AppTitleBar(
            onMinimize = onAppMinimize,
            onClose = requestClose,
        )
        // weight(1f) gives the Surface all height left after the title bar.
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            color = MaterialTheme.colors.background,
        ) {
            // All state holders are forwarded unchanged to the main screen content.
            MainScreenContent(coroutineScope, showDebug, isLoggedIn, dialogError, serverMessage, deviceLimitDialog, claimingSlot, status, applicationScope, busy, routesUpdating, connectAttempt, autoReconnectCountdown)
        }
    }
}

/**
 * Wires the AWT window to the Compose state: one-time taskbar hiding and splash disposal,
 * always-on-top tracking, visibility syncing, and the theme wrapped around the layout.
 */
@Composable
private fun MainWindowContent(splashWindow: Window?, windowState: WindowState, isWindowVisible: MutableState<Boolean>, requestClose: () -> Unit, coroutineScope: CoroutineScope, showDebug: MutableState<Boolean>, isLoggedIn: MutableState<Boolean>, dialogError: MutableState<String?>, serverMessage: MutableState<String?>, deviceLimitDialog: MutableState<Boolean>, claimingSlot: MutableState<Boolean>, status: MutableState<ConnStatus>, applicationScope: ApplicationScope, busy: MutableState<Boolean>, routesUpdating: MutableState<Boolean>, connectAttempt: MutableState<Int>, autoReconnectCountdown: MutableState<Int?>, frameWindowScope: FrameWindowScope) {
    // Keyed on Unit, so it runs once when the window content first composes.
    LaunchedEffect(Unit, { hideAwtTaskbarWindow(frameWindowScope.window) })
    // The splash is disposed only once the main window content has composed, so there is no gap
    // with nothing on screen.
    LaunchedEffect(Unit, { SplashWindowDisposer(splashWindow)() })

    // Runs after every successful composition, so always-on-top follows the visibility flag.
    SideEffect {
        frameWindowScope.window.isAlwaysOnTop = isWindowVisible.value
    }

    // Read here so both values become effect keys below; a change to either restarts the effect.
    val isVisibleNow = isWindowVisible.value
    val isMinimizedNow = windowState.isMinimized
    // Keep the AWT window's visibility in step with isWindowVisible and restore it from the minimized state.
    LaunchedEffect(isVisibleNow, isMinimizedNow) {
        // Pushes the visibility flag onto the AWT window directly.
        frameWindowScope.window.isVisible = isWindowVisible.value
        // Whenever the effect runs with the window minimized, the flag is reset to false.
        if (windowState.isMinimized) {
            windowState.isMinimized = false
        }
    }

    // Dark preference picks the ember palette and light picks amber; the font family and shapes
    // are the same in both.
    MaterialTheme(
        colors = if (vpnPrefersDarkTheme()) emberColors else amberColors,
        typography = Typography(defaultFontFamily = ManropeFamily()),
        shapes = vpnProShapes,
    ) {
        // The title bar and main content are laid out under the theme chosen above.
        MainWindowLayout(frameWindowScope, windowState, requestClose, coroutineScope, showDebug, isLoggedIn, dialogError, serverMessage, deviceLimitDialog, claimingSlot, status, applicationScope, busy, routesUpdating, connectAttempt, autoReconnectCountdown)
    }
}

// The application's root composable: it keeps the window, tray and login state,
// starts the effects that react to them, and draws the main window.
@Composable
private fun runAppContent(
  startMinimized: Boolean,
  splashWindow: java.awt.Window?,
  applicationScope: ApplicationScope,
) {
  // Persist position only — size is fixed. Without a saved position the window is centered.
  val windowState = rememberWindowState(
    position = WindowPositionStore.load() ?: WindowPosition(Alignment.Center),
    size = DpSize(360.dp, 720.dp),
  )
  // Visibility of the main window — toggled by the tray. Initial = !startMinimized.
  val isWindowVisible = remember { mutableStateOf(!startMinimized) }
  // Logged-in state at startup is simply whether a token is stored at first composition.
  val isLoggedIn = remember { mutableStateOf(TokenStore.load() != null) }
  // The debug panel starts hidden; setShowDebug toggles it from the login screen, the main screen
  // and the panel itself.
  val showDebug = remember { mutableStateOf(false) }
  // Restore the connection state: handle ≥ 0 means a tunnel is already running, so the UI starts as "Connected".
  val status = remember {
    // ConnStatus is typed explicitly so later writes of other subclasses fit the state.
    mutableStateOf<ConnStatus>(
      if (tunnelHandle >= 0) ConnStatus.Connected(tunnelHandle) else ConnStatus.Disconnected,
    )
  }
  // Guard shared by connect and disconnect: while true, both return without doing anything.
  val busy = remember { mutableStateOf(false) }
  // Counter of connect attempts.
  val connectAttempt = remember { mutableStateOf(0) }
  // True while route updates run after a connect; VpnScreen receives it to show progress.
  val routesUpdating = remember { mutableStateOf(false) }
  // null = no countdown; otherwise the number of seconds until the automatic reconnect attempt.
  val autoReconnectCountdown = remember { mutableStateOf<Int?>(null) }
  // Bumped to (re)start the failover LaunchedEffect; the previous run is cancelled first.
  val failoverTrigger = remember { mutableStateOf(0) }
  // Wraps the top-level holder rather than creating a new one, so writes from outside the
  // composition reach this window.
  val dialogError = remember { dialogErrorState }
  // Same top-level holder that claimDeviceSlot closes after a successful claim.
  val deviceLimitDialog = remember { deviceLimitDialogState }
  // True while a device slot is being claimed.
  val claimingSlot = remember { claimingSlotState }
  // Coroutines that connect, disconnect and the effects launch here are cancelled when
  // runAppContent leaves composition.
  val scope = rememberCoroutineScope()
  // Handed to the event listener, which can set a message for the main screen.
  val serverMessage = remember { mutableStateOf<String?>(null) }

  // Every effect keyed on isLoggedIn is cancelled and restarted on each login and logout, so each
  // loop runs only for the current session state.
  LaunchedEffect(isLoggedIn.value) {
    // The listener object is built and invoked in one step; it gets the failover trigger so it can
    // restart the failover effect.
    RunAppMercureListener(isLoggedIn, serverMessage, failoverTrigger)()
  }

  // Gets the device-limit holder so the initial server load can raise the device-limit dialog.
  LaunchedEffect(isLoggedIn.value) { loadInitialServers(isLoggedIn, deviceLimitDialog) }

  LaunchedEffect(isLoggedIn.value) { realCountryCheckLoop(isLoggedIn) }

  LaunchedEffect(isLoggedIn.value) { loadInitialSites(isLoggedIn) }

  // Automatic reconnect after an unexpected tunnel death.
  LaunchedEffect(isLoggedIn.value) {
    // Receives the same holders as connect, so an automatic reconnect drives the same busy, status
    // and progress UI as a manual one.
    autoReconnectCountdown(
      isLoggedIn, autoReconnectCountdown, scope, busy, status, deviceLimitDialog, dialogError,
      connectAttempt, routesUpdating,
    )
  }

  // Countdown → connect sequence. key=failoverTrigger: the running instance is cancelled on every bump.
  LaunchedEffect(failoverTrigger.value) {
    // Gets the trigger itself as well as the connect holders.
    reconnectAfterFailover(
      failoverTrigger, scope, busy, status, dialogError, deviceLimitDialog, connectAttempt,
      routesUpdating,
    )
  }

  // Gets the failover trigger so a failing peer check can bump it and start the failover sequence.
  LaunchedEffect(isLoggedIn.value) { periodicPeerCheck(scope, isLoggedIn, failoverTrigger) }

  // Stays false until registerSniTray sets it. Until then, closing the window quits the
  // application.
  val sniTrayActive = remember { mutableStateOf(false) }

  // Runs once at startup.
  LaunchedEffect(Unit) {
    // Receives the window state and visibility so tray actions can show or hide the window, plus
    // the connect holders for tray-initiated connects.
    registerSniTray(
      startMinimized, windowState, isWindowVisible, applicationScope, scope, sniTrayActive, busy, status,
      deviceLimitDialog, dialogError, connectAttempt, routesUpdating,
    )
  }

  // Close handler depending on the tray mode:
  // • SNI up → the X hides the window.
  // • SNI down → quitting.
  val requestClose: () -> Unit = if (sniTrayActive.value) {
    // Each branch remembers its own lambda; when sniTrayActive flips, the other branch's lambda is
    // used from then on.
    remember { { isWindowVisible.value = false } }
  } else {
    // Keyed on applicationScope so a different scope gets a fresh exit lambda.
    remember(applicationScope) { { applicationScope.exitApplication() } }
  }

  // visible is bound to the tray-controlled flag, so hiding just makes the window invisible while
  // the composition and its effects keep running.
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
    // `this` is the Window's FrameWindowScope, which MainWindowContent needs to reach the AWT
    // window.
    MainWindowContent(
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
      this,
    )
  }
}

/**
 * Draws the title bar: a draggable wordmark area that moves the window, then minimize and close
 * buttons drawn on small canvases.
 */
@Composable
private fun WindowScope.AppTitleBar(onMinimize: () -> Unit, onClose: () -> Unit) {
    // Surface colour and padding give the bar its fixed look over the transparent window.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Dragging the title area moves the window; the final position is persisted.
        val dragHandler = remember(this@AppTitleBar) {
            // Uses absolute screen coordinates from MouseInfo rather than the change's local
            // position, because local positions shift as the window moves under the pointer.
            PointerInputEventHandler {
                // Both points are captured at drag start; each drag event offsets the start window
                // location by the total pointer travel since then.
                var startWindowLocation = Point()
                // Example: window at (100, 200), pointer pressed at (150, 210) and now at (170,
                // 230) gives a new location of (120, 220).
                var startPointerLocation = Point()

                // Only the final location is persisted, on drag end, not on every move.
                detectDragGestures(
                    onDragStart = {
                        startWindowLocation = window.location
                        startPointerLocation = MouseInfo.getPointerInfo().location
                    },
                    onDragEnd = {
                        WindowPositionStore.save(
                            window.location.x,
                            window.location.y
                        )
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val currentPointerLocation = MouseInfo.getPointerInfo().location
                        window.location = Point(
                            startWindowLocation.x + (currentPointerLocation.x - startPointerLocation.x),
                            startWindowLocation.y + (currentPointerLocation.y - startPointerLocation.y)
                        )
                    }
                )
            }
        }

        // weight(1f) makes the drag area fill all width left of the two buttons.
        Row(
            modifier = Modifier
                .weight(1f)
                .pointerInput(Unit, dragHandler),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Height is fixed at 23 dp and Fit keeps the wordmark's aspect ratio; the bitmap
            // follows the same theme check as MaterialTheme.
            Image(
                bitmap = if (vpnPrefersDarkTheme()) wordmarkBitmapEmber else wordmarkBitmapAmber,
                contentDescription = null,
                modifier = Modifier.height(23.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.High
            )
        }

        // Read outside the Canvas because MaterialTheme.colors is composable and cannot be read
        // inside the draw lambda.
        val minimizeColor = MaterialTheme.colors.secondary
        // A 28 dp circular click target with a hand cursor around a 12 dp glyph.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onMinimize),
            contentAlignment = Alignment.Center
        ) {
            // The glyph canvas is 12 dp square; drawMinimizeGlyph uses its full width at half
            // height.
            Canvas(modifier = Modifier.size(12.dp), onDraw = {
                drawMinimizeGlyph(minimizeColor)
            })
        }

        // Read here for the same reason as minimizeColor.
        val closeColor = MaterialTheme.colors.secondary
        // Same 28 dp circle as the minimize button, wired to the close handler.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            // drawCloseGlyph fills the 12 dp canvas corner to corner.
            Canvas(modifier = Modifier.size(12.dp), onDraw = {
                drawCloseGlyph(closeColor)
            })
        }
    }
}

/**
 * With 20 polls this caps the wait for a replacement at 20 × 500 ms = 10 s.
 */
private const val REPLACEMENT_POLL_INTERVAL_MS = 500L

// Polls the server list for a server whose id is not in excludeIds; gives up with null after 20 polls.
internal suspend fun waitForReplacementServer(excludeIds: Set<String>): ServerInfo? {
    // Waits before the first check, so even an already-present candidate is returned only after
    // 500 ms.
    repeat(20) {
        delay(REPLACEMENT_POLL_INTERVAL_MS)
        // Takes the first stored server not excluded, in stored order; servers in excludeIds are
        // skipped no matter how often they reappear.
        val candidate = ServerListStore.loadWithSecrets().firstOrNull { it.id !in excludeIds }
        if (candidate != null) return candidate
    }
    // After all 20 polls find nothing, null tells connect to stop trying.
    return null
}

// True only when a TCP connection to the check target (VIPON_TUNNEL_CHECK as host:port, 1.1.1.1:443 by default)
// succeeds through the tunnel. A short timeout fails fast so the next candidate node can be tried promptly.
internal fun checkTunnelConnectivity(): Boolean {
    // Any failure, including a malformed target, ends up in the catch and yields false.
    return try {
        // The environment variable overrides the built-in default target.
        val target = System.getenv("VIPON_TUNNEL_CHECK") ?: "1.1.1.1:443"
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 4000) }
        true
    } catch (e: Exception) {
        // Only the exception class and message are logged.
        DevLog.event("checkTunnelConnectivity failed: " + e.javaClass.simpleName + ": " + e.message)
        false
    }
}

// The core's uapi dump lists "public_key=" then "last_handshake_time_sec=" per peer; returns key->established.
internal fun parsePeerHandshakes(uapiConfig: String): Map<String, Boolean> {
    // LinkedHashMap keeps peers in dump order, and keys are the hex public keys as they appear in
    // the dump.
    val out = LinkedHashMap<String, Boolean>()
    // Tracks the peer whose fields are being read; handshake lines before any public_key line are
    // ignored.
    var currentKey: String? = null
    for (line in uapiConfig.lineSequence()) {
        when {
            line.startsWith("public_key=") -> {
                currentKey = line.substringAfter('=')
                // putIfAbsent keeps an earlier true if the same key appears again.
                out.putIfAbsent(currentKey, false)
            }
            line.startsWith("last_handshake_time_sec=") -> {
                // `continue` skips a handshake line that has no peer yet.
                val key = currentKey ?: continue
                // A non-numeric value counts as 0, which means no handshake.
                val secs = line.substringAfter('=').toLongOrNull() ?: 0L
                // Example: "public_key=ab", "last_handshake_time_sec=0", "public_key=cd",
                // "last_handshake_time_sec=17" yields {ab=false, cd=true}.
                if (secs > 0) out[key] = true
            }
        }
    }
    // Every peer seen in the dump is in the map, false unless it had a positive handshake time.
    return out
}

// Sends a config with the given peer and its allowed IPs to the running tunnel; true when the daemon returns 0.
internal suspend fun pushPeerAllowedIps(peer: ActivePeer, allowedIps: String): Boolean {
    // The interface section uses the stored client private key, as the full tunnel config does.
    val clientPrivate = ClientKeyStore.privateKey
    val serverInterface = InterfaceSection(clientPrivate.toBase64())
    // No endpoint is given, so only the peer's key, allowed IPs and preshared key are sent.
    val serverPeer = PeerSection(
        publicKey = peer.server.publicKey,
        allowedIps = allowedIps,
        endpoint = null,
        presharedKey = peer.server.presharedKey,
    )
    // Serialized in the same quick-config text form that the daemon calls take elsewhere.
    val fullConfig = Config(serverInterface, listOf(serverPeer)).asQuickString()
    // Goes to the tunnel in the top-level tunnelHandle, not to a handle passed in.
    val rc = VpnDaemonClient.updateTunnelPeers(tunnelHandle, fullConfig)
    DevLog.event("updateTunnelPeers(peer=${peer.server.id}, allowedIPs=$allowedIps) -> $rc")
    // Only a return code of exactly 0 counts as success.
    return rc == 0
}

/**
 * Renders the badge at any square size; the window icon asks for 64 and the default is 32.
 */
internal fun trayIconImage(size: Int = 32): BufferedImage {
    // ARGB keeps the logo's transparency.
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    // Antialiasing and bilinear interpolation soften the downscaled logo.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    // Scale the program logo to the tray size.
    g.drawImage(trayIconSource, 0, 0, size, size, null)
    // Releases the Graphics2D; the image itself stays usable.
    g.dispose()
    return img
}

/**
 * Takes an exclusive lock on a file under the state directory; a second process finds it held and
 * exits with status 0.
 */
private fun acquireSingleInstanceLockOrExit() {
    // Follows the XDG base-directory rule: XDG_STATE_HOME if set, otherwise ~/.local/state.
    val stateDir = System.getenv("XDG_STATE_HOME")
        ?: File(System.getProperty("user.home"), ".local/state").path
    // mkdirs creates missing parents; a directory that already exists is fine.
    val dir = File(stateDir, "vpnpro").also { it.mkdirs() }
    val lockFile = dir.resolve("vpnpro.lock")
    val raf = RandomAccessFile(lockFile, "rw")
    val channel = raf.channel
    // tryLock returns null at once instead of blocking when another process holds the lock.
    val lock = channel.tryLock()
    if (lock == null) {
        DevLog.event("Another instance is already running - exiting")
        // Exit status 0 treats a second launch as a normal outcome.
        exitProcess(0)
    }
    // Keeping the file referenced keeps its channel open, and with it the lock, until the process
    // exits or restartApp closes it.
    singleInstanceLockFile = raf
}

/**
 * Shows a plain AWT window with the logo before Compose and the native library load, so something
 * is on screen during startup.
 */
private fun showSplashWindow(): java.awt.Window {
    // Any load or decode failure is swallowed and leaves a blank splash.
    val logo = try {
        Thread.currentThread().contextClassLoader.getResourceAsStream("images/wordmark-ember.png")
            ?.use { javax.imageio.ImageIO.read(it) }
    } catch (_: Throwable) { null }

    // A frameless AWT Window with no owner; paint fills the background and centers the logo.
    val win = object : java.awt.Window(null as java.awt.Frame?) {
        override fun paint(g: java.awt.Graphics) {
            g.color = background
            g.fillRect(0, 0, width, height)
            if (logo != null) {
                // Example: a 360 px wide window and a 200 px wide logo give x = (360 − 200) / 2 =
                // 80.
                val x = (width - logo.width) / 2
                val y = (height - logo.height) / 2
                g.drawImage(logo, x, y, null)
            }
        }
    }

    // Solid background that paint fills before drawing the logo.
    win.background = java.awt.Color(14, 20, 32)

    // Same numbers as the main window's 360 × 720 DpSize, so the splash matches its footprint.
    val w = 360
    val h = 720

    win.size = java.awt.Dimension(w, h)

    // Restore the last saved position; without one, center on the primary screen.
    val saved = WindowPositionStore.loadRaw()
    // Uses the raw saved position so the splash appears where the main window will open.
    val (x, y) = if (saved != null) {
        saved.first to saved.second
    } else {
        val gc = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val bounds = gc.bounds
        // Example: a 1920 × 1080 screen at origin gives (1920 − 360) / 2 = 780 and (1080 − 720) /
        // 2 = 180.
        val centerX = bounds.x + (bounds.width - w) / 2
        val centerY = bounds.y + (bounds.height - h) / 2
        centerX to centerY
    }

    win.setLocation(x, y)
    // Shown immediately; MainWindowContent disposes it once the real window has composed.
    win.isVisible = true
    return win
}

/**
 * Top-level holders that share names with runAppContent's locals but are separate instances;
 * connect and disconnect act on the holders passed to them.
 */
private var busy by mutableStateOf(false)

private var connectAttempt by mutableStateOf(0)

private var routesUpdating by mutableStateOf(false)

private var autoReconnectCountdown by mutableStateOf<Int?>(null)

/**
 * Distinct from the failoverTrigger remembered in runAppContent, which is what keys the failover
 * effect there.
 */
private var failoverTrigger by mutableStateOf(0)

private fun readBusy(): Boolean = busy

private fun writeBusy(v: Boolean) { busy = v }

private fun readConnectAttempt(): Int = connectAttempt

private fun writeConnectAttempt(v: Int) { connectAttempt = v }

private fun readRoutesUpdating(): Boolean = routesUpdating

private fun writeRoutesUpdating(v: Boolean) { routesUpdating = v }

private fun readAutoReconnectCountdown(): Int? = autoReconnectCountdown

/**
 * Public write access to the top-level countdown holder.
 */
fun writeAutoReconnectCountdown(v: Int?) { autoReconnectCountdown = v }

/**
 * Public read of the top-level trigger.
 */
fun readFailoverTrigger(): Int = failoverTrigger

/**
 * Public write of the top-level trigger.
 */
fun writeFailoverTrigger(v: Int) { failoverTrigger = v }

// Lets at most one toggle through per 500 ms.
private fun toggleAllowed(): Boolean {
    // Wall-clock based; connect and disconnect share one timestamp, so each blocks the other for
    // 500 ms too.
    val now = System.currentTimeMillis()
    // Example: a toggle at 1000 ms passes, one at 1300 ms is refused (300 < 500), one at 1500 ms
    // passes.
    if (now - lastToggleAt < 500L) return false
    // Only an allowed toggle moves the timestamp, so refused clicks do not extend the wait.
    lastToggleAt = now
    return true
}

// The window's dialog states: runAppContent hands these same holders to the screens, so claimDeviceSlot acts on
// what the window shows.
internal val dialogErrorState = mutableStateOf<String?>(null)
/**
 * Same holders that runAppContent remembers, so closing this dialog from claimDeviceSlot closes it
 * in the window.
 */
internal val deviceLimitDialogState = mutableStateOf(false)
/**
 * Tracks a running slot claim; set and cleared by claimDeviceSlot.
 */
internal val claimingSlotState = mutableStateOf(false)

/**
 * Delegated views over the shared holders; writes through them reach the window directly.
 */
private var dialogError by dialogErrorState

private var deviceLimitDialog by deviceLimitDialogState

private var claimingSlot by claimingSlotState

private var serverMessage by mutableStateOf<String?>(null)

private fun readDialogError(): String? = dialogError

private fun writeDialogError(v: String?) { dialogError = v }

private fun readDeviceLimitDialog(): Boolean = deviceLimitDialog

fun writeDeviceLimitDialog(v: Boolean) { deviceLimitDialog = v }

private fun readClaimingSlot(): Boolean = claimingSlot

private fun writeClaimingSlot(v: Boolean) { claimingSlot = v }

/**
 * Asks the backend for a device slot; on success it refreshes the saved server list and closes the
 * device-limit dialog, on failure it shows an error and leaves the dialog open.
 */
internal fun claimDeviceSlot(scope: CoroutineScope) {
    // Set before launching so the UI shows progress at once.
    writeClaimingSlot(true)
    scope.launch {
        // With no stored token there is nothing to claim; the flag is cleared and the coroutine
        // ends.
        val token = TokenStore.load() ?: run {
            writeClaimingSlot(false)
            return@launch
        }
        DevicesClient.claimSlot(token)
            .onSuccess {
                // A failed server fetch here is ignored; the dialog still closes because the claim
                // itself succeeded.
                ServersClient.fetch(token).onSuccess { servers ->
                    ServerListStore.save(servers)
                }
                writeDeviceLimitDialog(false)
            }
            .onFailure { e ->
                DevLog.event("claimSlot failed: ${e.message}")
                // The error text includes the failure message.
                writeDialogError(strings().failedToClaimSlot(e.message))
            }
        // Cleared after either outcome.
        writeClaimingSlot(false)
    }
}

private fun readServerMessage(): String? = serverMessage

fun writeServerMessage(v: String?) { serverMessage = v }

/** Disconnect the currently-active tunnel (if any). */
internal fun disconnect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    dialogError: MutableState<String?>
) {
    // The guards run in this order so a click ignored for being busy or having no tunnel does not
    // use up the 500 ms toggle window.
    if (busy.value) return
    val handle = tunnelHandle
    if (handle < 0) return

    if (!toggleAllowed()) return

    // busy and Disconnecting are set before launching, so a second click sees busy right away.
    busy.value = true
    status.value = ConnStatus.Disconnecting
    DevLog.event("Disconnect clicked, handle=$handle")
    scope.launch {
        try {
            // Runs inside the coroutine; if it throws, none of the connection state below is
            // cleared.
            VpnDaemonClient.turnOff(handle)
            DevLog.event("turnOff called")
            // Dump firewall state right after turnOff.
            DevLog.snapshotFirewallState()
            // Connection state is cleared only after turnOff returned without throwing.
            tunnelHandle = -1
            connectedServerId = null
            connectedServerZone = null
            activePeers.clear()
            status.value = ConnStatus.Disconnected
            // Stores that the last session ended disconnected, and the tray is told the same.
            WasConnectedStore.save(false)
            SniTray.updateConnectionState(false)
        } catch (e: Exception) {
            DevLog.event("Disconnect failed: " + e.javaClass.simpleName + ": " + e.message)
            // A service-start failure gets its own message; anything else is reported as a failed
            // disconnect.
            dialogError.value =
                if (e is VpnServiceStartFailedException) strings().cannotStartServiceReason(e.message)
                else strings().cannotDisconnectReason(e.message)
            // On failure the status returns to Connected with the same handle, since tunnelHandle
            // was left unchanged.
            status.value = ConnStatus.Connected(handle)
        }
        // Cleared on both paths so later connect or disconnect clicks are accepted.
        busy.value = false
    }
}

/** Minimize glyph: a horizontal bar across the middle of the canvas. */
private fun DrawScope.drawMinimizeGlyph(color: Color) {
    // 2 px stroke with round caps, drawn across the full width at half height.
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
    // First stroke runs top-left to bottom-right.
    drawLine(
        color,
        Offset(0f, 0f),
        Offset(size.width, size.height),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
    // Second stroke runs top-right to bottom-left, crossing the first at the center.
    drawLine(
        color,
        Offset(size.width, 0f),
        Offset(0f, size.height),
        strokeWidth = 2f,
        cap = StrokeCap.Round
    )
}

// Root content of the app window: reads the connection, routes and dialog state,
// remembers the callbacks and passes them on to the VPN screen.
@Composable
internal fun appContent(
    isDark: Boolean,
    scope: CoroutineScope,
    application: ApplicationScope,
    statusState: MutableState<ConnStatus>,
    busyState: MutableState<Boolean>,
    routesUpdatingState: MutableState<Boolean>,
    connectAttemptState: MutableState<Int>,
    autoReconnectCountdownState: MutableState<Int?>,
    showDebugState: MutableState<Boolean>,
    isLoggedInState: MutableState<Boolean>,
    deviceLimitDialogState: MutableState<Boolean>,
    dialogErrorState: MutableState<String?>,
) {
    // Values read from MutableStates here make appContent recompose when they change.
    val status = readStatus(statusState)
    // Read from the top-level handle; true means a tunnel exists.
    val tunnelUp = tunnelHandle >= 0
    val busy = readBusy(busyState)
    val routesUpdating = readRoutesUpdating(routesUpdatingState)
    val connectAttempt = readConnectAttempt(connectAttemptState)
    val autoReconnectCountdown = readAutoReconnectCountdown(autoReconnectCountdownState)
    val loadToken = remember { { TokenStore.load() } }
    // The default peer is the one at index 0 when connect filled activePeers; with no peers the
    // endpoint below is null.
    val defaultPeer = activePeers.firstOrNull { it.isDefault }
    // Fixed OS label for this build.
    val os = "linux"
    val serverEndpoint = defaultPeer?.server?.endpoint
    // remember loads the code once while appContent stays in composition; a later change in the
    // store is not picked up until it re-enters.
    val currentCode = remember { CodeStore.load() }
    val connectMode = getConnectMode()
    val onConnectModeSelected = remember { { mode: ConnectMode -> onConnectModeChanged(mode) } }
    // Same once-per-composition load as the code; selecting a mode saves it but this value stays
    // as loaded.
    val sitesListMode = remember { SitesListModeStore.load() }
    val onSitesListModeSelected = remember { { mode: SitesListMode -> onSitesListModeChanged(mode) } }
    // The site list is loaded once here as well; onSiteAdded writes to the store only.
    val sites = remember { SitesStore.load() }
    val onSiteSelected = remember { { site: SiteInfo -> onSiteAdded(site) } }
    val onFilterChange = remember { { text: String -> noOpString(text) } }
    // Recomputed on every recomposition from the stored country code.
    val selectedCountry = realCountryDisplayName()
    // Keyed on isDark so the callback is rebuilt with the current theme; without the key it
    // would keep toggling from the first value seen.
    val onThemeToggle = remember(isDark) { { toggleTheme(isDark) } }
    val onSearchChange = remember { { text: String -> noOpString(text) } }
    // Keyed on scope; the state holders are captured once, so the same holders must outlive the
    // callback.
    val onConnect = remember(scope) {
        {
            connect(scope, busyState, statusState, deviceLimitDialogState, dialogErrorState,
                connectAttemptState, routesUpdatingState)
        }
    }
    val onDisconnect = remember(scope) {
        { disconnect(scope, busyState, statusState, dialogErrorState) }
    }
    // Quit turns the tunnel off before exiting, through QuitAction.
    val onQuit = remember(application) { QuitAction(application) }
    val onHide = remember(application) { application::exitApplication }
    // Restart is built from the same application scope as quit.
    val onRestart = remember(application) { RestartAction(application) }
    val onShowDebug = remember { { setShowDebug(showDebugState, true) } }
    val onQueryChange = remember { { text: String -> noOpString(text) } }

    // Only the settings and profile dialog lambdas capture application and scope directly; every
    // other action goes through the remembered callbacks.
    VpnScreen(
        status = status,
        tunnelUp = tunnelUp,
        busy = busy,
        routesUpdating = routesUpdating,
        connectAttempt = connectAttempt,
        attemptLimit = MAX_CONNECT_ATTEMPTS,
        autoReconnectCountdown = autoReconnectCountdown,
        token = loadToken,
        selectedOs = os,
        serverEndpoint = serverEndpoint,
        code = currentCode,
        connectMode = connectMode,
        onConnectModeSelected = onConnectModeSelected,
        sitesListMode = sitesListMode,
        onSitesListModeSelected = onSitesListModeSelected,
        sites = sites,
        onSiteSelected = onSiteSelected,
        onFilterChange = onFilterChange,
        selectedCountry = selectedCountry,
        isDark = isDark,
        onThemeToggle = onThemeToggle,
        onSearchChange = onSearchChange,
        onConnect = onConnect,
        onDisconnect = onDisconnect,
        onQuit = onQuit,
        onHide = onHide,
        onShowDebug = onShowDebug,
        onQueryChange = onQueryChange,
        onRestart = onRestart,
        onShowSettingsDialog = { connected, data, onDismiss -> settingsDialogContent(application, connected, data, onDismiss) },
        onShowProfileDialog = { data, onDone ->
            profileDialogContent(scope, isLoggedInState, busyState, statusState, dialogErrorState, data, onDone)
        },
    )
}

// Connect routine: brings the tunnel up, retries with replacement servers, and applies routes.
internal fun connect(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<ConnStatus>,
    deviceLimitDialog: MutableState<Boolean>,
    dialogError: MutableState<String?>,
    connectAttempt: MutableState<Int>,
    routesUpdating: MutableState<Boolean>,
) {
    // Ignored while another connect or disconnect runs or a tunnel already exists; the rate limit
    // is checked after these.
    if (isBusy(busy) || tunnelHandle >= 0) return
    if (!toggleAllowed()) return
    // busy and Connecting are set synchronously, before the coroutine starts, so a second click is
    // rejected at once.
    setBusy(busy, true)
    setStatus(status, ConnStatus.Connecting)
    // Stays false until a connect is verified; the success path sets it back to true.
    WasConnectedStore.save(false)
    scope.launch {
        var servers = emptyList<ServerInfo>()
        var gotDeviceLimit = false
        var attempt = 0
        // With the `attempt < 1` bound the body runs at most once; an empty result waits 2 s and
        // then leaves the loop.
        while (servers.isEmpty() && attempt < 1) {
            // No token ends the loop with whatever list is already empty.
            val token = TokenStore.load() ?: break
            ServersClient.fetch(token)
                .onSuccess { ServerListStore.save(it) }
                .onFailure { e ->
                    if (e is DeviceLimitException) gotDeviceLimit = true
                    else DevLog.event("Connect: server list retry #$attempt failed: ${e.message}")
                }
            // Reads the stored list even when the fetch failed, so a list saved earlier still lets
            // the connect go ahead.
            servers = ServerListStore.loadWithSecrets()
            if (servers.isEmpty()) {
                attempt++
                kotlinx.coroutines.delay(2.seconds)
            }
        }
        // Device limit takes priority over the generic "no servers" message.
        if (servers.isEmpty()) {
            setStatus(status, ConnStatus.Disconnected)
            if (gotDeviceLimit) {
                setDeviceLimitDialog(deviceLimitDialog, true)
            } else {
                setDialogError(dialogError, strings().noServersAvailable)
            }
            setBusy(busy, false)
            return@launch
        }

        // Fetch bypass ranges before building the config. Fail-open: if the fetch fails,
        // the connect continues without them.
        val bypassToken = TokenStore.load()
        // A failed fetch is logged and treated as no bypass data.
        val bypassRanges = if (bypassToken != null)
            BypassRangesClient.fetch(bypassToken)
                .onFailure { DevLog.event("BypassRanges fetch failed: ${it.message}") }
                .getOrNull()
        else null
        // Maps zone name to its ranges; a zone listed twice keeps its last entry, and null data
        // gives an empty map.
        val zoneRanges = bypassRanges?.zones?.associate { it.zone to it.ranges } ?: emptyMap()

        // Counts the distinct default servers tried; it drives both the attempt counter and the
        // stop rule.
        val triedIds = mutableSetOf<String>()
        var currentServers = servers
        // Each pass uses the first server as default and the rest as extra exits; a failed default
        // is swapped out and the others stay.
        while (currentServers.isNotEmpty()) {
            val server = currentServers.first()
            triedIds.add(server.id)
            // Example: during the second server's attempt the UI shows attempt 2 of
            // MAX_CONNECT_ATTEMPTS.
            setConnectAttempt(connectAttempt, triedIds.size)
            DevLog.event("Connect clicked, default=${server.id}, overrides=${currentServers.drop(1).map { it.id }}")

            val privateKeyBase64 = ClientKeyStore.privateKey.toBase64()
            // selectedServers is the list that ends up in the config; its order decides which peer
            // is marked default after success.
            val (configString, selectedServers) = buildMultiExitConfigText(currentServers, zoneRanges, privateKeyBase64)
            // Converted to hex because the handshake map keys come from the uapi dump in hex form.
            val defaultServerHexPublicKey =
                Key.fromBase64(server.publicKey).toHex()
            var handle = -1
            var handshakeOk = false

            try {
                // A negative return code ends the whole connect; no replacement server is tried.
                val rc = VpnDaemonClient.createInterface(IFACE_NAME, configString, false)
                DevLog.event("createInterface rc=$rc")
                DevLog.snapshotFirewallState()
                if (rc < 0) {
                    setStatus(status, ConnStatus.InterfaceFailed(rc))
                    setDialogError(dialogError, text(currentStatus(status)))
                    break
                }

                // A negative handle tears down the interface just created, then ends the connect.
                handle = VpnDaemonClient.turnOn(IFACE_NAME, 0, configString, null, "")
                DevLog.event("turnOn handle=$handle")
                DevLog.snapshotFirewallState()
                if (handle < 0) {
                    VpnDaemonClient.destroyInterface(IFACE_NAME)
                    setStatus(status, ConnStatus.VpnFailed(handle))
                    setDialogError(dialogError, text(currentStatus(status)))
                    break
                }

                setStatus(status, ConnStatus.Connecting)

                // Poll once a second, up to 15 times, for a handshake with the default server.
                for (i in 0 until 15) {
                    kotlinx.coroutines.delay(1.seconds)
                    val cfg = VpnDaemonClient.getConfig(handle) ?: continue
                    val handshakes = parsePeerHandshakes(cfg)
                    // Only the default server's handshake counts; the other exits are not waited
                    // for.
                    if (handshakes[defaultServerHexPublicKey] == true) { handshakeOk = true; break }
                }
            } catch (e: Exception) {
                // Any exception from the daemon calls ends the connect with a dialog;
                // service-start failures get their own message.
                DevLog.event("Connect failed: ${e::class.java.simpleName}: ${e.message}")
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(
                    dialogError,
                    when (e) {
                        is VpnServiceStartFailedException -> strings().cannotStartServiceReason(e.message)
                        else -> strings().cannotConnectReason(e.message)
                    }
                )
                break
            }

            // The reachability check runs only after a handshake, on the IO dispatcher because it
            // blocks on a socket.
            val trafficOk = handshakeOk && withContext(Dispatchers.IO) { trafficOk() }

            if (trafficOk) {
                // Connection state is committed only after both checks pass.
                tunnelHandle = handle
                connectedServerId = server.id
                connectedServerZone = server.zone
                activePeers.clear()
                // Index 0 of selectedServers becomes the default peer.
                selectedServers.forEachIndexed { idx, it ->
                    activePeers.add(
                        ActivePeer(
                            it, Key.fromBase64(it.publicKey).toHex(), idx == 0,
                        )
                    )
                }
                // Zone routes go first for every mode; coroutineScope returns only after all of
                // them finish.
                setRoutesUpdating(routesUpdating, true)
                kotlinx.coroutines.coroutineScope { applyZoneRoutes(zoneRanges) }
                // Full adds nothing; Smart excludes the fetched bypass ranges; ByList either
                // excludes or whitelists the resolved site addresses.
                when (getConnectMode()) {
                    ConnectMode.Full -> Unit
                    ConnectMode.Smart -> {
                        // Exclude the bypass ranges fetched before connecting
                        val ranges = bypassRanges?.bypass
                        // Without bypass data or with an empty list, Smart mode leaves routes as
                        // they are.
                        if (!ranges.isNullOrEmpty()) {
                            setRoutesUpdating(routesUpdating, true)
                            val rc = VpnDaemonClient.updateExcludedRoutes(IFACE_NAME, ranges.joinToString(","))
                            setRoutesUpdating(routesUpdating, false)
                            DevLog.event("updateExcludedRoutes(bypass, ${ranges.size} ranges) -> $rc")
                        }
                    }
                    ConnectMode.ByList -> when (SitesListModeStore.load()) {
                        SitesListMode.AllExceptThese -> {
                            // Exclude the listed sites' addresses from the tunnel
                            val domains = SitesStore.load().map { it.domain }
                            if (domains.isNotEmpty()) {
                                setRoutesUpdating(routesUpdating, true)
                                // Resolves all domains, merges every address and drops duplicates
                                // before turning each into a single-host prefix.
                                val ips = SiteIpPool().resolveAll(domains).values.flatten().distinct()
                                // If no domain resolves, no exclusion is sent.
                                if (ips.isNotEmpty()) {
                                    val rc = VpnDaemonClient.updateExcludedRoutes(IFACE_NAME, ips.joinToString(",") { it.toHostPrefix() })
                                    DevLog.event("updateExcludedRoutes(sites, ${domains.size} domains -> ${ips.size} ips) -> $rc")
                                }
                                setRoutesUpdating(routesUpdating, false)
                            }
                        }
                        SitesListMode.OnlyThese -> {
                            // Route only the listed sites' addresses through the tunnel
                            val domains = SitesStore.load().map { it.domain }
                            // Unlike the exclusion branch, this runs even with no sites, sending
                            // an empty route list.
                            setRoutesUpdating(routesUpdating, true)
                            val ips = if (domains.isNotEmpty())
                                SiteIpPool().resolveAll(domains).values.flatten().distinct()
                            else emptyList()
                            // Each address becomes a single-host route through the tunnel.
                            val rc = VpnDaemonClient.updateRoutes(IFACE_NAME, ips.joinToString(",") { it.toHostPrefix() })
                            DevLog.event("updateRoutes(sites-whitelist, ${domains.size} domains -> ${ips.size} ips) -> $rc")
                            setRoutesUpdating(routesUpdating, false)
                        }
                    }
                }
                // Cleared once more after the mode's routes, whichever branch ran.
                setRoutesUpdating(routesUpdating, false)

                // Connected, WasConnected and the tray state are set only here, after routes are
                // applied.
                setStatus(status, ConnStatus.Connected(handle))
                WasConnectedStore.save(true)
                SniTray.updateConnectionState(true)
                break
            }

            // The reason sent to replaceServer says which check failed.
            val reason = if (handshakeOk) "no_traffic" else "handshake_timeout"
            DevLog.event(if (handshakeOk) "Connect: handshake ok but no traffic through tunnel, tearing down" else "Connect: no handshake within timeout, tearing down")
            // The failed tunnel and interface are torn down before another server is tried.
            VpnDaemonClient.turnOff(handle)
            VpnDaemonClient.destroyInterface(IFACE_NAME)

            // Example: after the third distinct default fails, triedIds.size is 3 and the connect
            // stops with an error.
            if (triedIds.size >= MAX_CONNECT_ATTEMPTS) {
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(dialogError, strings().cannotConnectServerNotResponding)
                break
            }
            // The UI shows a search while a replacement is requested and awaited.
            setStatus(status, ConnStatus.SearchingServer)
            val replaceToken = TokenStore.load()
            val replaceResult = if (replaceToken != null)
                // Only the Result half of the returned pair is used.
                withAuthRetry(replaceToken) { replaceServerResult(it, server, reason) }.first
            else null
            val replaceLog = when {
                replaceResult == null -> "no token"
                replaceResult.isSuccess -> "ok"
                else -> "failed: ${replaceResult.exceptionOrNull()?.message}"
            }
            DevLog.event("replaceServer(zone=${server.zone}, reason=$reason, was server=${server.id}) -> $replaceLog")
            // Exclude every server tried so far and the other exits still in use.
            val excludeIds = triedIds + currentServers.drop(1).map { it.id }
            // Waiting happens only if the replace request succeeded; a failed request or missing
            // token ends the connect.
            val next = if (replaceResult?.isSuccess == true) {
                waitForReplacementServer(excludeIds).also {
                    DevLog.event(if (it != null) "replaceServer: got new server ${it.id}" else "replaceServer: no new server within timeout")
                }
            } else null
            if (next == null) {
                setStatus(status, ConnStatus.Disconnected)
                setDialogError(dialogError, strings().cannotConnectServerNotResponding)
                break
            }
            // The new server becomes the default and the other exits are kept in place.
            currentServers = listOf(next) + currentServers.drop(1)
        }
        // Reached after any break out of the server loop, so the counter and busy flag are reset
        // on success and on failure alike.
        setConnectAttempt(connectAttempt, 0)
        setBusy(busy, false)
    }
}

/**
 * Zones are handled one after another; within a zone, each peer's interface gets its route update
 * concurrently, and the next zone starts only after all of them return. Zones with no or empty
 * ranges are skipped.
 */
private suspend fun applyZoneRoutes(zoneRanges: Map<String, List<String>>) {
    activePeers.groupBy { it.server.zone }.forEach { (zone, peers) ->
        val ranges = zoneRanges[zone]?.takeIf { it.isNotEmpty() } ?: return@forEach
        coroutineScope {
            peers.map { peer ->
                async {
                    val rc = VpnDaemonClient.updateRoutes(
                        peer.server.interfaceName, ranges.joinToString(","),
                    )
                    DevLog.event("updateRoutes(zone=$zone, server=${peer.server.id}, ${ranges.size} entries) -> $rc")
                }
            }.awaitAll()
        }
    }
}

/**
 * Any text with a colon is taken as IPv6 and gets /128; everything else gets /32.
 */
private fun String.toHostPrefix(): String =
    if (contains(':')) "$this/128" else "$this/32"

/**
 * Turns the stored country code into a name in the app's current locale; no stored code, an
 * exception or a blank name gives null.
 */
private fun realCountryDisplayName(): String? {
    val code = RealCountryStore.load() ?: return null
    return runCatching { Locale("", code).getDisplayCountry(Locale.of(currentAppLocale.code)) }.getOrNull()?.takeIf { it.isNotBlank() }
}

/**
 * Startup order matters: the lock comes before the splash so a second launch exits without
 * flashing a window, and the splash comes before the native library load so it covers that wait.
 */
fun runApp(startMinimized: Boolean = false) {
    DevLog.event("runApp() entered")
    // The saved locale is applied first, with LocaleStore::save passed in to store later changes.
    initAppLocale(LocaleStore.load(), LocaleStore::save)
    acquireSingleInstanceLockOrExit()
    val splashWindow = if (!startMinimized) showSplashWindow() else null
    // Loaded after the splash so the splash is visible during the load.
    loadBackendNativeLibrary()
    DevLog.event("loadBackendNativeLibrary() returned")
    // Installs the bypass fetch hook; failures are wrapped in Result rather than thrown.
    setBypassGet { url, bearer -> runCatching { VpnDaemonClient.fetchBypassed(url, bearer) } }
    // On token expiry the hook refreshes and stores the token; a failed refresh gives null.
    setOnTokenExpired { refreshTokenAndStore().getOrNull() }
    DevLog.event("App started")
    // Ensure daemon is running and check for an existing tunnel.
    try {
        // Blocks the main thread until the daemon check finishes; a failure is logged and startup
        // continues.
        kotlinx.coroutines.runBlocking { VpnDaemonClient.ensureRunning() }
    } catch (e: Exception) {
        DevLog.event("VpnDaemon: startup ensureRunning failed: ${e.javaClass.simpleName}: ${e.message}")
    }
    try {
        // An existing tunnel is adopted here, so runAppContent starts with status Connected for
        // that handle.
        val h = kotlinx.coroutines.runBlocking { VpnDaemonClient.getActiveHandle() }
        if (h >= 0) { tunnelHandle = h; DevLog.event("Found existing daemon tunnel on startup, handle=$h") }
    } catch (e: Exception) {
        DevLog.event("VpnDaemon: getActiveHandle on startup failed: ${e.javaClass.simpleName}: ${e.message}")
    }
    DevLog.event("daemon startup checks done")

    // The value is discarded; only the read matters, so the getter runs before composition starts.
    ClientKeyStore.privateKey
    DevLog.event("ClientKeyStore.privateKey touched, entering application{}")

    // application blocks until the app exits.
    application {
        runAppContent(startMinimized, splashWindow, this)
    }
}

/**
 * Turns off an active tunnel before exiting; a failed turnOff is logged and the exit still
 * happens.
 */
internal fun quitApp(scope: ApplicationScope) {
    if (tunnelHandle >= 0) {
        try { kotlinx.coroutines.runBlocking { VpnDaemonClient.turnOff(tunnelHandle) }; DevLog.event("turnOff called (quit)") }
        catch (e: Exception) { DevLog.event("turnOff on quit failed: ${e.javaClass.simpleName}: ${e.message}") }
    }
    // exitProcess follows, so the JVM ends even if other threads are still running.
    scope.exitApplication()
    exitProcess(0)
}

/**
 * Spawns a new instance of the installed launcher, then exits this one.
 */
internal fun restartApp(scope: ApplicationScope) {
    // Release the single-instance lock so the new process can acquire it
    singleInstanceLockFile?.close()
    // A spawn failure is only logged; this process still exits.
    try {
        ProcessBuilder("/opt/vipon/bin/vipon").start()
    } catch (e: Exception) {
        DevLog.event("restartApp: failed to spawn new process: ${e.javaClass.simpleName}: ${e.message}")
    }
    // Same two-step exit as quitApp, but without turning the tunnel off.
    scope.exitApplication()
    exitProcess(0)
}

// One-line accessors over the window's state holders, used by connect and the screens.
private fun currentStatus(status: MutableState<ConnStatus>): ConnStatus = status.value
private fun readStatus(status: MutableState<ConnStatus>): ConnStatus = status.value
private fun setStatus(status: MutableState<ConnStatus>, value: ConnStatus) { status.value = value }
private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setConnectAttempt(connectAttempt: MutableState<Int>, value: Int) { connectAttempt.value = value }
private fun readConnectAttempt(connectAttempt: MutableState<Int>): Int = connectAttempt.value
private fun setRoutesUpdating(routesUpdating: MutableState<Boolean>, value: Boolean) { routesUpdating.value = value }
private fun readRoutesUpdating(routesUpdating: MutableState<Boolean>): Boolean = routesUpdating.value
private fun readAutoReconnectCountdown(countdown: MutableState<Int?>): Int? = countdown.value
private fun setDialogError(dialogError: MutableState<String?>, value: String) { dialogError.value = value }
private fun setDeviceLimitDialog(deviceLimitDialog: MutableState<Boolean>, value: Boolean) { deviceLimitDialog.value = value }
private fun setShowDebug(showDebug: MutableState<Boolean>, value: Boolean) { showDebug.value = value }
private fun setLoggedIn(isLoggedIn: MutableState<Boolean>, value: Boolean) { isLoggedIn.value = value }
// JVM names of their own: the connectMode property's accessors already take getConnectMode/setConnectMode.
@JvmName("readConnectMode") private fun getConnectMode(): ConnectMode = connectMode
@JvmName("writeConnectMode") private fun setConnectMode(mode: ConnectMode) { connectMode = mode }

// AppAutostart starts the launcher with --minimized.
fun main(args: Array<String>) = runApp(startMinimized = "--minimized" in args)
