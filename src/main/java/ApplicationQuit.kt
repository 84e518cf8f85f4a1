/*
 * Wraps an application scope as a callable that quits the app.
 */
import androidx.compose.ui.window.ApplicationScope

class ApplicationQuit(private val thisApplication: ApplicationScope) : () -> Unit {

    override fun invoke() {
        quitApp(thisApplication)
    }
}
