import androidx.compose.runtime.MutableState

/**
 * Fetches the server list from the API if the user is logged in and
 * saves it, so the user sees their servers immediately.
 *
 * A [DeviceLimitException] opens the device-limit dialog; other
 * failures are logged.
 */
internal suspend fun loadInitialServers(
    isLoggedIn: MutableState<Boolean>,
    deviceLimitDialog: MutableState<Boolean>
) {
    if (!isLoggedIn.value) return
    // With no stored token, returns without fetching or logging.
    val token = TokenStore.load() ?: return
    ServersClient.fetch(token).fold(
        onSuccess = { ServerListStore.save(it) },
        onFailure = {
            if (it is DeviceLimitException) {
                // A device-limit failure shows a dialog instead of logging; the saved list stays
                // unchanged.
                deviceLimitDialog.value = true
            } else {
                DevLog.event("Initial server list fetch failed: ${it.message}")
            }
        }
    )
}
