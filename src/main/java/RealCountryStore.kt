import java.io.File

/**
 * Persists the user's real (non-VPN) country code across app restarts.
 */
object RealCountryStore {
    /**
     * Backing file path: `$XDG_STATE_HOME/vpnpro/real-country` (falling back to
     * `~/.local/state/vpnpro/real-country` when `XDG_STATE_HOME` is unset). The parent directory is
     * created eagerly.
     */
    private val file: File = run {
        val stateHome = System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path
        val dir = File(stateHome, "vpnpro")
        // This runs once, on first use of the object. The result of mkdirs is ignored; if the
        // directory is missing, writeText in save throws.
        dir.mkdirs()
        File(dir, "real-country")
    }

    /**
     * Reads the stored country code.
     *
     * @return The stored country code, or `null` if the file doesn't exist,
     *     is empty, or contains only whitespace.
     */
    fun load(): String? =
        if (file.exists()) file.readText().trim().ifEmpty { null } else null

    /**
     * Stores the real country code, overwriting any previous value.
     *
     * @param countryCode Country code. Null or blank values are ignored and do not
     *     create or modify the file.
     */
    fun save(countryCode: String?) {
        if (countryCode.isNullOrBlank()) return
        // The code is written as given. load trims it, so surrounding whitespace is never
        // returned.
        file.writeText(countryCode)
    }
}
