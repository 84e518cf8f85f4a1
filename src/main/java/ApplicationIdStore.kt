import java.io.File
import java.util.UUID

object ApplicationIdStore {
    private val file: File = run {
        // Falls back to ~/.local/state when XDG_STATE_HOME is unset.
        val stateHome = System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path
        File(stateHome, "vpnpro").apply { mkdirs() }.let { File(it, "application-id") }
    }

    // Read the stored id, or generate and persist a new one on first use
    val id: String by lazy {
        if (file.exists()) {
            // Trimmed so a trailing newline in the file isn't part of the id.
            file.readText().trim()
        } else {
            UUID.randomUUID().toString().also { file.writeText(it) }
        }
    }
}
