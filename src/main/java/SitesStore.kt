import java.io.File
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Caches the list of [SiteInfo] at `$XDG_STATE_HOME/vpnpro/sites.json` so it survives restarts.
 */
object SitesStore {
    /**
     * The path is fixed at first access, in the same directory the other stores use.
     */
    private val file: File =
        run {
            val stateHome = System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path
            val dir = File(stateHome, "vpnpro")
            dir.mkdirs()
            File(dir, "sites.json")
        }

    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the cached list, or an empty list if nothing's been saved yet (or the file is unreadable). */
    fun load(): List<SiteInfo> {
        if (!file.exists()) return emptyList()
        return try {
            // Unknown keys are ignored. A malformed file reads as empty, and the next save
            // overwrites it.
            json.decodeFromString(ListSerializer(SiteInfo.serializer()), file.readText())
        } catch (e: SerializationException) {
            DevLog.event("SitesStore: unreadable cache, ignoring: ${e.message}")
            emptyList()
        }
    }

    fun save(sites: List<SiteInfo>) {
        file.writeText(json.encodeToString(ListSerializer(SiteInfo.serializer()), sites))
    }

    /** Adds [site] to the cached list, replacing any existing entry with the same [SiteInfo.id]. */
    fun addOrReplace(site: SiteInfo) {
        // The replaced entry moves to the end of the list.
        save(load().filterNot { it.id == site.id } + site)
    }

    /** Removes a site by [id]. */
    fun remove(id: String) {
        save(load().filterNot { it.id == id })
    }

    /** Forgets the cached list. */
    fun clear() {
        // This deletes sites.json only, so the mode kept by SitesListModeStore survives.
        file.delete()
    }
}
