import java.io.File

/**
 * Persists the dark/light theme choice as a plain file in the app's state dir.
 */
object ThemeStore {
    /**
     * The state directory is created the first time this object is touched, even by load.
     */
    private val file: File = run {
        val stateHome = System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path
        File(File(stateHome, "vpnpro").apply { mkdirs() }, "theme")
    }

    /** null = no (recognized) saved value. */
    fun load(): Boolean? = when (file.takeIf { it.exists() }?.readText()?.trim()) {
        "dark" -> true
        "light" -> false
        else -> null
    }

    /**
     * Overwrites the file; load trims whitespace before matching.
     */
    fun save(dark: Boolean) {
        file.writeText(if (dark) "dark" else "light")
    }
}
