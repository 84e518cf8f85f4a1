import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.RandomAccessFile
import javax.imageio.ImageIO

// ── Wordmark ImageBitmap (shared) ─────────────────────────────────────────────
// Loaded once from classpath images/wordmark-{amber,ember}.png and cached.
val wordmarkBitmapAmber: ImageBitmap by lazy {
    // Loaded on first access only; a missing resource throws there rather than at startup.
    Thread.currentThread().contextClassLoader
        .getResourceAsStream("images/wordmark-amber.png")
        ?.let { ImageIO.read(it).toComposeImageBitmap() }
        ?: error("images/wordmark-amber.png missing from resources")
}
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

// A peer whose WG tunnel was successfully established.
internal data class ActivePeer(
    val handle: Int,
    val hostname: String,
    val tunnelIp: String,
    val privateKey: String,
    val wgPublicKey: String,
    val endpoint: String,
)

// Outcome of a single connect(serverId) attempt.
private sealed class SingleAttemptOutcome {
    data class Connected(val connectedAsId: String) : SingleAttemptOutcome()
    data class NotAssigned(val queued: Boolean, val alreadyRequested: Boolean) :
        SingleAttemptOutcome()
    data class NetworkError(val message: String) : SingleAttemptOutcome()
}

private const val IFACE_NAME = "vpnpro0"

// ── Retry policy for connect ─────────────────────────────────────────────────
private const val MAX_CONNECT_ATTEMPTS = 3
// Exponential backoff 2s → 4s → ..., capped at 8s.
private fun retryDelayMillis(attempt: Int): Long = (2_000L shl (attempt - 1)).coerceAtMost(8_000L)

/**
 * -1 means no tunnel is open.
 */
internal var tunnelHandle   = -1
internal var connectedServerId: String? = null  // which server the tunnel is pointed at
private var connectedServerZone: String? = null  // zone of the connected server

internal val activePeers   = mutableListOf<ActivePeer>()

// Timestamp of the last toggle, used to rate-limit the toggle button.
private var lastToggleAt = 0L

// ── Tray icon builder ─────────────────────────────────────────────────────────

private val trayIconSource: BufferedImage by lazy {
    val stream = Thread.currentThread().contextClassLoader
        .getResourceAsStream("images/logo-badge.png")
        ?: error("images/logo-badge.png missing from resources")
    ImageIO.read(stream)
}

// Holds the lock-file handle for the life of the process.
private var singleInstanceLockFile: RandomAccessFile? = null

/**
 * Held in Compose state so views reading it recompose when the mode changes; the first value comes
 * from the store.
 */
private var connectMode by mutableStateOf(ConnectModeStore.load())

// ── User-facing theme override ────────────────────────────────────────────────
// Overrides the OS-level isSystemInDarkTheme() when the user flips the toggle.
// Persisted via ThemeStore so the choice survives relaunches.
// VPNPRO_THEME=dark|light still wins over this (env var takes precedence in vpnPrefersDarkTheme).
private var themeOverride by mutableStateOf(ThemeStore.load())

private fun toggleTheme(currentlyDark: Boolean) {
    // Flips the theme that is actually shown rather than the stored override, so the first toggle
    // while following the OS (override null) stores the opposite of the OS setting.
    val next = !currentlyDark
    themeOverride = next
    // Saved after the in-memory update, so the UI switches at once and the stored value matches
    // what is shown.
    ThemeStore.save(next)
}

// ── Theme detection ───────────────────────────────────────────────────────────
// Priority (highest first):
//   1. VPNPRO_THEME env var — "dark" forces dark, "light" forces light.
//   2. User override via the toggle (persisted across relaunches).
//   3. isSystemInDarkTheme().
@Composable
private fun vpnPrefersDarkTheme(): Boolean {
    // Lowercasing lets "DARK" or "Light" match; any other value, or no variable, falls through to
    // the user override.
    val forced = System.getenv("VPNPRO_THEME")?.lowercase()
    if (forced == "dark") return true
    if (forced == "light") return false
    // A null override means the user has never toggled, so the OS setting applies. Reading the
    // state here recomposes callers when the toggle changes it.
    return themeOverride ?: isSystemInDarkTheme()
}
