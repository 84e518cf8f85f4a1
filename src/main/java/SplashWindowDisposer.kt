/*
 * Closes the splash window by disposing it, and does nothing when there is no splash window.
 */
import java.awt.Window

internal class SplashWindowDisposer(private val splashWindow: Window?) {
    operator fun invoke() {
        splashWindow?.dispose()
    }
}
