/*
 * Adapts quitApp to a no-argument callable bound to one Compose application scope.
 */
import androidx.compose.ui.window.ApplicationScope

internal class QuitAction(private val applicationScope: ApplicationScope) : () -> Unit {
    override fun invoke() = quitApp(applicationScope)
}
