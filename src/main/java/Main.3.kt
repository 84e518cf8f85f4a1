import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope

/**
 * -1 means no tunnel is open. Logout disconnects only when the handle is zero or more.
 */
private var tunnelHandle = -1
private val activePeers = mutableListOf<ActivePeer>()

@Composable
private fun settingsDialogContent(
    app: ApplicationScope,
    isConnectedForSettings: Boolean,
    settings: SettingsDialogData,
    onDismissSettings: () -> Unit,
) {
    val ips = activePeers.map { it.server.ip }
    val onAddPeer = remember { addPeerAction() }
    val onEditPeer = remember { editPeerAction() }
    val onPairPeer = remember { pairPeerAction() }
    val onRemovePeer = remember { removePeerAction() }
    val onSelectPeer = remember { selectPeerAction() }
    // Keyed on app, so the exit callback is rebuilt if a different ApplicationScope is passed.
    val onExit = remember(app) { app::exitApplication }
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
    val hasCode = CodeStore.load() != null
    val code = CodeStore.load()
    // Wrapped in a lambda, so the token is read only when ProfileDialog calls it, not on every
    // recomposition.
    val loadToken = remember { { TokenStore.load() } }
    // Rebuilt only when onDismissProfile or scope changes. The state holders are captured from the
    // composition that created it.
    val onLogOut = remember(onDismissProfile, scope) {
        {
            onDismissProfile()
            if (tunnelHandle >= 0) {
                disconnect(scope, busy, status, dialogError)
            }
            TokenStore.clear()
            RefreshTokenStore.clear()
            ClientKeyStore.regenerate()
            ServerListStore.clear()
            CodeStore.clear()
            SitesStore.clear()
            // Flipped only after every store has been cleared.
            isLoggedIn.value = false
        }
    }
    ProfileDialog(
        hasCode = hasCode,
        code = code,
        profileData = profileData,
        loadToken = loadToken,
        onLogOut = onLogOut,
        onDismiss = onDismissProfile,
    )
}
