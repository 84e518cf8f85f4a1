import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope

@Composable
private fun MainWindowLayout(frameWindowScope: FrameWindowScope, windowState: WindowState, requestClose: () -> Unit, coroutineScope: CoroutineScope, showDebug: MutableState<Boolean>, isLoggedIn: MutableState<Boolean>, dialogError: MutableState<String?>, serverMessage: MutableState<String?>, deviceLimitDialog: MutableState<List<DeviceInfo>?>, claimingSlot: MutableState<Boolean>, status: MutableState<String>, applicationScope: ApplicationScope, busy: MutableState<Boolean>, routesUpdating: MutableState<Boolean>, connectAttempt: MutableState<Int>, autoReconnectCountdown: MutableState<Int?>) {
    // Clip and border share one 20.dp shape, so the content and the outline have the same rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, vpnBorderColor(), RoundedCornerShape(20.dp)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Keyed on windowState, so the title bar gets the same lambda instance across
        // recompositions.
        val onAppMinimize = remember(windowState) { { windowState.isMinimized = true } }
        frameWindowScope.AppTitleBar(
            onMinimize = onAppMinimize,
            onClose = requestClose,
        )
        Surface(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            color = MaterialTheme.colors.background,
        ) {
            MainScreenContent(coroutineScope, showDebug, isLoggedIn, dialogError, serverMessage, deviceLimitDialog, claimingSlot, status, applicationScope, busy, routesUpdating, connectAttempt, autoReconnectCountdown)
        }
    }
}

@Composable
private fun MainWindowContent(splashWindow: Window, windowState: WindowState, isWindowVisible: MutableState<Boolean>, requestClose: () -> Unit, coroutineScope: CoroutineScope, showDebug: MutableState<Boolean>, isLoggedIn: MutableState<Boolean>, dialogError: MutableState<String?>, serverMessage: MutableState<String?>, deviceLimitDialog: MutableState<List<DeviceInfo>?>, claimingSlot: MutableState<Boolean>, status: MutableState<String>, applicationScope: ApplicationScope, busy: MutableState<Boolean>, routesUpdating: MutableState<Boolean>, connectAttempt: MutableState<Int>, autoReconnectCountdown: MutableState<Int?>, frameWindowScope: FrameWindowScope) {
    // The Unit key runs this only once, when the content first enters composition, and not again
    // on recomposition.
    LaunchedEffect(Unit, { hideAwtTaskbarWindow(frameWindowScope.window) })
    // The splash window is disposed once, as soon as the main window content is first composed.
    LaunchedEffect(Unit, { disposeAwtWindowQuietly(splashWindow) })

    // SideEffect runs after every successful recomposition, so always-on-top follows
    // isWindowVisible and is cleared whenever the window is hidden.
    SideEffect {
        frameWindowScope.window.isAlwaysOnTop = isWindowVisible.value
    }

    // Reading both values during composition means a change to either one restarts the keyed
    // effect below.
    val isVisibleNow = isWindowVisible.value
    val isMinimizedNow = windowState.isMinimized
    // Keep the AWT window's visibility in step with isWindowVisible and restore it from the minimized state.
    LaunchedEffect(isVisibleNow, isMinimizedNow) {
        frameWindowScope.window.isVisible = isWindowVisible.value
        if (windowState.isMinimized) {
            windowState.isMinimized = false
        }
    }

    // Passing only defaultFontFamily applies Manrope to every text style in the theme.
    MaterialTheme(
        colors = if (vpnPrefersDarkTheme()) emberColors else amberColors,
        typography = Typography(defaultFontFamily = ManropeFamily()),
        shapes = vpnProShapes,
    ) {
        MainWindowLayout(frameWindowScope, windowState, requestClose, coroutineScope, showDebug, isLoggedIn, dialogError, serverMessage, deviceLimitDialog, claimingSlot, status, applicationScope, busy, routesUpdating, connectAttempt, autoReconnectCountdown)
    }
}
