import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant

// Handle of the running tunnel, or -1 while none is up.
var tunnelHandle: Int = -1

// Peers of the current connection.
val activePeers: MutableList<ActivePeer> = mutableListOf()

@Composable
fun DebugPanel(statusState: MutableState<ConnStatus>, showDebugState: MutableState<Boolean>) {
    // Collect the values shown on the debug screen. Only whether a token is present is
    // shown, never the token value.
    val status = currentStatus(statusState)
    val hasToken = TokenStore.load() != null
    val refresh = RefreshTokenStore.load()
    // The second value of the pair is read as the expiry in epoch seconds.
    val refreshLine = if (refresh != null) "present, expires ${Instant.ofEpochSecond(refresh.second)}" else "absent"

    val state = DebugSnapshot(
        deviceId = DeviceIdStore.id,
        applicationId = ApplicationIdStore.id,
        publicKeyB64 = ClientKeyStore.publicKey.toBase64(),
        tokenPresent = hasToken,
        refreshTokenLine = refreshLine,
        realCountry = RealCountryStore.load(),
        interfaceName = "vpnpro0",
        tunnelHandle = if (tunnelHandle >= 0) tunnelHandle.toString() else "none",
        wasConnected = WasConnectedStore.load(),
        systemHasRoutableIpv6 = systemHasRoutableIpv6(),
        ipv6StateLine = when {
            // The empty check must come first, because any() on an empty list is false and would
            // report "not active" even when no connection is up.
            activePeers.isEmpty() -> "depends on server (not connected right now)"
            activePeers.any { it.server.ipv6 != null } -> "active (connected server supports dual-stack)"
            else -> "not active (connected server has no IPv6)"
        },
        serverListJson = ServerListStore.load(),
        peers = activePeers.map { peer ->
            val peerZone = if (peer.isDefault) "${peer.server.zone} (default)" else peer.server.zone
            // Only the first 8 characters of the server id and peer key are shown; shorter values
            // are kept whole.
            val peerInfo = "${peer.server.id.take(8)}… ${peer.publicKeyHex.take(8)}…"
            peerZone to peerInfo
        },
    )

    // Closing the debug screen clears the flag that shows it.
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
    // The session is stored before the logged-in view is switched on, so that view starts with the
    // tokens already saved.
    TokenStore.save(token)
    RefreshTokenStore.save(refreshToken, refreshTokenExpiration)
    RealCountryStore.save(realCountry)
    // The code is stored only when given, while the country is saved even when null.
    code?.let { CodeStore.save(it) }
    setLoggedIn(isLoggedInState, true)
}

// Show a login error in the error dialog.
private fun showLoginError(dialogErrorState: MutableState<String>, error: String) {
    setDialogError(dialogErrorState, error)
}

// Renders the login flow and persists the resulting session via [onLoggedIn].
@Composable
internal fun LoginContent(
    isDark: Boolean,
    isLoggedInState: MutableState<Boolean>,
    dialogErrorState: MutableState<String>,
    showDebugState: MutableState<Boolean>,
) {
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
    // The mode takes effect now, and saving it means it is applied again on the next launch.
    setConnectMode(mode)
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
