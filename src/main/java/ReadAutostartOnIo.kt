import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the current autostart state on the IO dispatcher.
 */
internal suspend fun readAutostartOnIo(): Boolean = withContext(Dispatchers.IO) {
    // Executes on Dispatchers.IO; the caller resumes in its own context afterwards.
    AutostartQuery()()
}
