import java.io.File

/**
 * Persists [SitesListMode] as a single value next to [SitesStore]'s `sites.json`. Defaults to
 * [SitesListMode.OnlyThese] when nothing's been saved yet.
 */
object SitesListModeStore {
    private val file: File =
        run {
            val stateHome = System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path
            val dir = File(stateHome, "vpnpro")
            dir.mkdirs()
            File(dir, "sites-list-mode")
        }

    fun load(): SitesListMode {
        // A missing file, or any text other than "all_except_these", yields OnlyThese.
        val text = if (file.exists()) file.readText().trim() else null
        return when (text) {
            "all_except_these" -> SitesListMode.AllExceptThese
            else -> SitesListMode.OnlyThese
        }
    }

    fun save(mode: SitesListMode) {
        // These strings must match the one that load() recognises.
        file.writeText(if (mode == SitesListMode.AllExceptThese) "all_except_these" else "only_these")
    }
}
