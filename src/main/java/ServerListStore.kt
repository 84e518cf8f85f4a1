import java.io.File
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Caches the list of [ServerInfo] on disk so it can be read synchronously.
 *
 * Each server entry's PSK is split out of the plaintext `servers.json` into [SecretStore] as it's
 * saved -- [loadWithSecrets] re-hydrates it on read.
 *
 * Stored at `$XDG_STATE_HOME/vpnpro/servers.json`.
 */
object ServerListStore {
    /**
     * The path is resolved and the directory created once, on first access to the object. Changes
     * to XDG_STATE_HOME after that are not seen.
     */
    private val file: File =
        run {
            val stateHome = System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path
            val dir = File(stateHome, "vpnpro")
            dir.mkdirs()
            File(dir, "servers.json")
        }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Namespaces the keyring or file id. For example, server "abc" maps to "server-psk-abc".
     */
    private fun secretId(serverId: String) = "server-psk-$serverId"

    /** Reads the cache as-is -- [ServerInfo.presharedKey] will be null; see [loadWithSecrets]. */
    fun load(): List<ServerInfo> {
        if (!file.exists()) return emptyList()
        return try {
            // Only decode errors are swallowed. I/O errors from reading propagate to the caller.
            json.decodeFromString(ListSerializer(ServerInfo.serializer()), file.readText())
        } catch (e: SerializationException) {
            DevLog.event("ServerListStore: unreadable cache, ignoring: ${e.message}")
            emptyList()
        }
    }

    /** [load], re-hydrating each entry's [ServerInfo.presharedKey] from [SecretStore]. */
    fun loadWithSecrets(): List<ServerInfo> = load().map { it.copy(presharedKey = SecretStore.load(secretId(it.id))) }

    fun save(servers: List<ServerInfo>) {
        for (server in servers) {
            // A server whose presharedKey is null leaves its previously stored secret untouched,
            // because nothing clears it here.
            server.presharedKey?.let { SecretStore.save(secretId(server.id), it) }
        }
        val strippedForDisk = servers.map { it.copy(presharedKey = null) }
        file.writeText(json.encodeToString(ListSerializer(ServerInfo.serializer()), strippedForDisk))
    }

    /** Adds [server] to the cached list, replacing any existing entry with the same [ServerInfo.id]. */
    fun addOrReplace(server: ServerInfo) {
        // The replaced entry moves to the end of the list.
        save(load().filterNot { it.id == server.id } + server)
    }

    /** Removes one server from the cache and clears its PSK from [SecretStore]. */
    fun remove(id: String) {
        // Rewrites the remaining servers and re-saves their PSKs before this server's secret is
        // cleared.
        save(load().filterNot { it.id == id })
        SecretStore.clear(secretId(id))
    }

    /** Forgets every cached server. */
    fun clear() {
        // Clear from SecretStore too, not just servers.json itself -- otherwise each removed server's
        // PSK would be left behind once its JSON entry is gone.
        for (server in load()) {
            // This must run before the file is deleted, because the ids come from load().
            SecretStore.clear(secretId(server.id))
        }
        file.delete()
    }
}
