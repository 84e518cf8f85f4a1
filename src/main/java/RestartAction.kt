/*
 * Adapts restartApp to a no-argument callable bound to one Compose application scope.
 */
import androidx.compose.ui.window.ApplicationScope

internal class RestartAction(private val applicationScope: ApplicationScope) : () -> Unit {
    override operator fun invoke() {
        restartApp(applicationScope)
    }
}
