import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp

// Dark theme: light text on the splash's navy (rgb 14,20,32), an ember-orange accent.
val emberColors = darkColors(
    primary = Color(0xFFFF9A5C),
    primaryVariant = Color(0xFFE07A3C),
    secondary = Color(0xFF9FB3C8),
    secondaryVariant = Color(0xFFFF9A5C),
    background = Color(0xFF0E1420),
    surface = Color(0xFF172033),
    error = Color(0xFFFF7B72),
    onPrimary = Color(0xFF1A0E05),
    onSecondary = Color(0xFF0E1420),
    onBackground = Color(0xFFE8EDF4),
    onSurface = Color(0xFFE8EDF4),
    onError = Color(0xFF1A0E05),
)

// Light theme: dark text on a warm white, a deep amber accent that keeps white button text readable.
val amberColors = lightColors(
    primary = Color(0xFFB45309),
    primaryVariant = Color(0xFF92400E),
    secondary = Color(0xFF5B6472),
    secondaryVariant = Color(0xFFB45309),
    background = Color(0xFFFFF8EE),
    surface = Color(0xFFFFFFFF),
    error = Color(0xFFB3261E),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFF1F1A14),
    onSurface = Color(0xFF1F1A14),
    onError = Color.White,
)

val vpnProShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(20.dp),
)

// Regular for text, Medium for buttons and titles (Material's weights); the TTFs are Debian's fonts-manrope.
@Composable
fun ManropeFamily(): FontFamily = remember {
    FontFamily(
        Font("fonts/Manrope-Regular.ttf", FontWeight.Normal),
        Font("fonts/Manrope-Medium.ttf", FontWeight.Medium),
    )
}

// The window outline: the text colour, faint, so it shows on both themes.
@Composable
fun vpnBorderColor(): Color = MaterialTheme.colors.onSurface.copy(alpha = 0.15f)

// Keeps the tray-driven window off the taskbar as a utility window. AWT fixes a window's type when its native
// peer is made: setType on a displayable window throws, and remaking the peer stops Compose's drawing, so a
// window that is already shown keeps its type.
fun hideAwtTaskbarWindow(window: java.awt.Window) {
    if (!window.isDisplayable) window.type = java.awt.Window.Type.UTILITY
}
