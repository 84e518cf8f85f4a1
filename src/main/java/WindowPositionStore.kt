/*
 * Stores an "x,y" integer pair in a state-directory file and rebuilds it as a Compose
 * WindowPosition.
 */
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.io.File

/** Persists the window's last position. */
object WindowPositionStore {
    private val file: File = run {
        val stateHome = System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path
        // The directory is created on first object use; the file is created only by save.
        File(stateHome, "vpnpro").apply { mkdirs() }.resolve("window-position")
    }

    fun loadRaw(): Pair<Int, Int>? {
        val text = if (file.exists()) file.readText().trim() else return null
        // "120,80" yields 120 to 80; a missing or non-numeric part gives null, and extra parts are
        // ignored.
        val parts = text.split(",")
        val x = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val y = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return x to y
    }

    fun load(): WindowPosition? {
        val (x, y) = loadRaw() ?: return null
        // The stored integers become dp values without scaling.
        return WindowPosition(x.dp, y.dp)
    }

    fun save(x: Int, y: Int) { file.writeText("$x,$y") }
}
