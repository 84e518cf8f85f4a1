/*
 * Raises the app window above other windows only when it is marked visible and not minimized. A
 * hidden or minimized window is left where it is rather than forced back onscreen.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

private class WindowBringToFront(
    private val windowState: WindowState,
    private val windowScope: FrameWindowScope,
    private val isWindowVisible: MutableState<Boolean>,
) {
    operator fun invoke() {
        if (isWindowVisible.value && !windowState.isMinimized) {
            windowScope.window.toFront()
        }
    }
}
