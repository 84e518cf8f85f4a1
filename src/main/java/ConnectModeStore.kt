/*
 * Persists the chosen ConnectMode as a short text token in one file, vpnpro/connect-mode, under
 * XDG_STATE_HOME or ~/.local/state.
 */
import java.io.File

// Последний выбранный ConnectMode - в XDG state-dir. При отсутствующем файле или
// неизвестном значении возвращается Smart.
internal object ConnectModeStore {
    private val file: File = run {
        val dir = File(System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path, "vpnpro")
        // Created on first use of the object, so save can write directly.
        dir.mkdirs()
        File(dir, "connect-mode")
    }

    fun load(): ConnectMode = when (file.takeIf { it.exists() }?.readText()?.trim()) {
        "by_list" -> ConnectMode.ByList
        "full" -> ConnectMode.Full
        else -> ConnectMode.Smart
    }

    fun save(mode: ConnectMode) {
        // Tokens must match the strings load checks; smart is read back through its else branch.
        val v = when (mode) { ConnectMode.ByList -> "by_list"; ConnectMode.Full -> "full"; ConnectMode.Smart -> "smart" }
        file.writeText(v)
    }
}
