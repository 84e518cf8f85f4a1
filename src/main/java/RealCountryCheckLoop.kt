import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

/**
 * Periodic real-country fetch, every 10 minutes while logged in.
 * A 401 triggers a token refresh; if the refresh token itself is rejected, the user is logged out.
 */
suspend fun realCountryCheckLoop(isLoggedIn: MutableState<Boolean>) {
    // The logged-in flag is read only here. Inside the loop, a missing token or a rejected refresh
    // token is what ends it.
    if (!isLoggedIn.value) return
    while (true) {
        val tok = TokenStore.load() ?: return
        AuthClient.fetchRealCountryBypassed(tok)
            .onSuccess { RealCountryStore.save(it) }
            .onFailure { e ->
                if (e is UnauthorizedException) {
                    // Try to refresh the token silently before giving up.
                    DevLog.event("Real-country check got 401, attempting token refresh")
                    val refreshResult = refreshTokenAndStore()
                    when (refreshResult.exceptionOrNull()) {
                        // Refresh token itself is invalid -> really log out.
                        is UnauthorizedException -> {
                            DevLog.event("Token refresh failed (refresh token invalid), logging out")
                            isLoggedIn.value = false
                            // onFailure is inline, so this return leaves realCountryCheckLoop
                            // itself and stops all later checks.
                            return
                        }
                        // Refresh succeeded: retry with the new access token.
                        // Other refresh errors (network, etc.): log,
                        // retry on the next iteration.
                        else -> if (refreshResult.isSuccess) {
                            val newTok = refreshResult.getOrThrow()
                            // One retry with the refreshed token. If it fails, the error is
                            // dropped and the next try comes after the 10-minute delay.
                            AuthClient.fetchRealCountryBypassed(newTok).onSuccess { realCountry ->
                                RealCountryStore.save(realCountry)
                            }
                        } else {
                            DevLog.event("Token refresh failed transiently: ${refreshResult.exceptionOrNull()?.message}")
                        }
                    }
                }
            }
        // Failures other than 401 only log nothing and wait for the next cycle.
        delay(10.minutes)
    }
}
