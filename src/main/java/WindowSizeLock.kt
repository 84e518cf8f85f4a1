/*
 * Freezes the window at its current size by setting both its minimum and maximum size to that
 * size.
 */
import androidx.compose.ui.window.FrameWindowScope

private class WindowSizeLock(private val windowScope: FrameWindowScope) {
    operator fun invoke() {
        windowScope.window.minimumSize = windowScope.window.size
        windowScope.window.maximumSize = windowScope.window.size
    }
}
