/*
 * Stores one true/false flag in a file under XDG_STATE_HOME, or ~/.local/state.
 */
import java.io.File

/** Persists whether the user was connected. */
object WasConnectedStore {
    private val file: File = run {
        val stateHome = System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path
        File(stateHome, "vpnpro").apply { mkdirs() }.resolve("was-connected")
    }

    /**
     * A missing file, or any text other than "true", reads as false.
     */
    fun load(): Boolean = file.exists() && file.readText().trim() == "true"
    fun save(connected: Boolean) { file.writeText(connected.toString()) }
}
