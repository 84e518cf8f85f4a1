import androidx.compose.runtime.MutableState

/**
 * Fetches the sites list from the API and writes it to [SitesStore].
 * Mirrors [loadInitialServers] in shape — one authenticated request,
 * persist on success, log on failure.
 */
internal suspend fun loadInitialSites(isLoggedIn: MutableState<Boolean>) {
    if (!isLoggedIn.value) return
    // With no stored token, returns silently.
    val token = TokenStore.load() ?: return
    // Unlike the server fetch, every failure, device-limit included, is only logged.
    SitesClient.list(token).fold(
        onSuccess = { SitesStore.save(it) },
        onFailure = { DevLog.event("Initial sites fetch failed: ${it.message}") }
    )
}
