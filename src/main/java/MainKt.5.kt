import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope

/**
 * -1 means no tunnel; any value >= 0 counts as up.
 */
var tunnelHandle = -1

val activePeers = mutableListOf<ActivePeer>()

// Root content of the app window: reads the connection, routes and dialog state,
// remembers the callbacks and passes them on to the VPN screen.
@Composable
private fun appContent(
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
    val status = readStatus(statusState)
    // tunnelHandle is a plain var, not Compose state, so changing it does not recompose; tunnelUp
    // only refreshes when some other state change recomposes.
    val tunnelUp = tunnelHandle >= 0
    val busy = readBusy(busyState)
    val routesUpdating = readRoutesUpdating(routesUpdatingState)
    val connectAttempt = readConnectAttempt(connectAttemptState)
    val attemptLimit = 3
    val autoReconnectCountdown = readAutoReconnectCountdown(autoReconnectCountdownState)
    // Remembers the loader lambda, not the token, so each call reads the store again.
    val loadToken = remember { { TokenStore.load() } }
    // activePeers is a plain list, so edits to it are not observed either. The first peer with
    // isDefault wins; if none, serverEndpoint is null.
    val defaultPeer = activePeers.firstOrNull { it.isDefault }
    val os = "linux"
    val serverEndpoint = defaultPeer?.server?.endpoint
    // Loaded once while this stays in the composition; later store changes are not shown.
    val currentCode = remember { CodeStore.load() }
    val connectMode = getConnectMode()
    val onConnectModeSelected = remember { { mode: ConnectMode -> connectModeSelected(mode) } }
    val sitesListMode = remember { SitesListModeStore.load() }
    val onSitesListModeSelected = remember { { mode: SitesListMode -> sitesListModeSelected(mode) } }
    val sites = remember { SitesStore.load() }
    val onSiteSelected = remember { { site: SiteInfo -> siteSelected(site) } }
    val onFilterChange = remember { { text: String -> filterChanged(text) } }
    val selectedCountry = realCountryDisplayName()
    val darkMode = isDark
    // Keyed on darkMode so the callback is rebuilt with the current theme; without the key it
    // would keep toggling from the first value seen.
    val onThemeToggle = remember(darkMode) { { toggleTheme(darkMode) } }
    val onSearchChange = remember { { text: String -> searchChanged(text) } }
    // Keyed on scope so the connect job launches in the current scope if it is replaced.
    val onConnect = remember(scope) {
        {
            startConnect(scope, busyState, statusState, deviceLimitDialogState, dialogErrorState,
                connectAttemptState, routesUpdatingState)
        }
    }
    val onRetry = remember(scope) {
        { retryConnect(scope, busyState, statusState, dialogErrorState) }
    }
    val onQuit = remember(application) { application::exitApplication }
    val onHide = remember(application) { application::exitApplication }
    val onShowDebug = remember { { setShowDebug(showDebugState, true) } }
    val onQueryChange = remember { { text: String -> queryChanged(text) } }

    VpnScreen(
        status = status,
        tunnelUp = tunnelUp,
        busy = busy,
        routesUpdating = routesUpdating,
        connectAttempt = connectAttempt,
        attemptLimit = attemptLimit,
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
        isDark = darkMode,
        onThemeToggle = onThemeToggle,
        onSearchChange = onSearchChange,
        onConnect = onConnect,
        onRetry = onRetry,
        onQuit = onQuit,
        onHide = onHide,
        onShowSettings = onShowDebug,
        onQueryChange = onQueryChange,
        onShowSettingsDialog = { dark, data, onDismiss -> settingsDialogContent(application, dark, data, onDismiss) },
        onShowDeviceLimitDialog = { data, onDone ->
            deviceLimitContent(scope, isLoggedInState, busyState, statusState, dialogErrorState, data, onDone)
        },
    )
}
