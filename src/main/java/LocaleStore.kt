import java.io.File

// Persisted locale code. Backing file lives under $XDG_STATE_HOME
// (fallback $HOME/.local/state) next to DeviceIdStore.
object LocaleStore {
    private val file: File = File(
        System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path,
        "vpnpro",
    ).also { it.mkdirs() }.let { File(it, "locale") }

    fun load(): String? = if (file.exists()) {
        // A blank file counts as no saved locale, the same as a missing one.
        file.readText().trim().takeIf { it.isNotBlank() }
    } else {
        null
    }

    fun save(code: String) {
        // Replaces prior contents; load trims whitespace.
        file.writeText(code)
    }
}
