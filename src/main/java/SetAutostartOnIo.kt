import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toggles the autostart entry on the IO dispatcher.
 *
 * Thin wrapper around [AppAutostart.setEnabled] so the caller does not
 * need its own dispatcher switch.
 */
internal suspend fun setAutostartOnIo(target: Boolean) {
    withContext(Dispatchers.IO) {
        // Suspends the caller until setEnabled returns on an IO thread.
        AppAutostart.setEnabled(target)
    }
}
