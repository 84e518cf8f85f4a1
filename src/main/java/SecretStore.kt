import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.freedesktop.Secret.Collection
import org.freedesktop.Secret.Item
import org.freedesktop.Secret.SecretValue
import org.freedesktop.Secret.Service
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.Variant

/**
 * Stores secrets through the XDG **Secret Service** D-Bus API, via dbus-java.
 *
 * If no Secret Service is reachable, or the attempt fails, we fall back to a plain file under
 * `$XDG_STATE_HOME/vpnpro/secrets/` instead, logging the downgrade with `DevLog.event(...)`.
 *
 * Secret Service calls used here:
 *  - Service  `org.freedesktop.secrets` at `/org/freedesktop/secrets`
 *  - `OpenSession(algorithm, input) -> (output, session)` — `"plain"` algorithm, empty input
 *  - `SearchItems(attributes) -> (unlocked, locked)`
 *  - `ReadAlias("default")` -> Collection path
 *  - `Collection.CreateItem(properties, secret, replace) -> (item, prompt)` — `prompt == "/"` means
 *    no prompt was needed; we don't implement prompt handling, so any other prompt value is treated
 *    as "this attempt failed" and we fall back to the file.
 *  - `Item.GetSecret(session) -> Secret` — `Secret.value` is what we `.toByteArray()` below
 */
object SecretStore {
    private const val BUS_NAME = "org.freedesktop.secrets"
    private const val SERVICE_PATH = "/org/freedesktop/secrets"

    // Connected lazily on the first secret operation and reused afterwards. A `null` here means the
    // session bus is unreachable; `service()`/`collection()`/`item()` then return null and the callers
    // fall back to the file.
    private val connection: DBusConnection? by lazy {
        try {
            DBusConnectionBuilder.forSessionBus().build()
        } catch (e: Exception) {
            DevLog.event("SecretStore: no session bus: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun service(): Service? = connection?.getRemoteObject(BUS_NAME, SERVICE_PATH, Service::class.java, false)

    private fun collection(path: DBusPath): Collection? =
        connection?.getRemoteObject(BUS_NAME, path.path, Collection::class.java, false)

    private fun item(path: DBusPath): Item? = connection?.getRemoteObject(BUS_NAME, path.path, Item::class.java, false)

    private fun attributesFor(id: String): MutableMap<String, String> = mutableMapOf("application" to "vpnpro", "id" to id)

    private fun trySave(id: String, secret: String): Boolean {
        val ss = service() ?: return false
        // Each call opens a fresh "plain" session, which needs an empty input and sends secrets
        // over the bus unencrypted. The returned path is then passed to SecretValue or GetSecret.
        val session = ss.OpenSession("plain", Variant("")).result
        val collectionPath = ss.ReadAlias("default")
        val collection = collection(collectionPath) ?: return false
        // The empty list is the session parameters, which the "plain" algorithm does not use. The
        // secret is stored as UTF-8 bytes, and tryLoad decodes them as UTF-8.
        val value = SecretValue(session, emptyList(), secret.toByteArray(Charsets.UTF_8).toList(), "text/plain")
        val properties =
            mutableMapOf<String, Variant<*>>(
                "org.freedesktop.Secret.Item.Label" to Variant("VPNPro: $id"),
                "org.freedesktop.Secret.Item.Attributes" to Variant(attributesFor(id), "a{ss}"),
            )
        // With replace = true, saving the same id again overwrites the item that has matching
        // attributes instead of adding a duplicate.
        val result = collection.CreateItem(properties, value, true)
        val prompt = result.prompt
        if (prompt.path != "/") {
            // Collection is locked (or otherwise needs a user prompt) — not handled here.
            DevLog.event("SecretStore.save($id): default collection is locked, no prompt handling - falling back to file")
            return false
        }
        return true
    }

    private fun tryLoad(id: String): String? {
        val ss = service() ?: return null
        val results = ss.SearchItems(attributesFor(id))
        // Only unlocked matches are read, so a locked item gives null and load() falls through to
        // the file. If there are several matches, the first one wins.
        val itemPath = results.unlocked.firstOrNull() ?: return null
        val session = ss.OpenSession("plain", Variant("")).result
        val itemObj = item(itemPath) ?: return null
        val secret = itemObj.GetSecret(session) ?: return null
        return String(secret.value.toByteArray(), Charsets.UTF_8)
    }

    private fun tryClear(id: String) {
        val ss = service() ?: return
        val results = ss.SearchItems(attributesFor(id))
        // This deletes only the first unlocked match. Locked items and any further duplicates
        // stay.
        val itemPath = results.unlocked.firstOrNull() ?: return
        item(itemPath)?.Delete()
    }

    private fun fallbackFile(id: String): File {
        // If XDG_STATE_HOME is unset, this uses ~/.local/state. The directory is created on every
        // call.
        val stateHome = System.getenv("XDG_STATE_HOME") ?: File(System.getProperty("user.home"), ".local/state").path
        val dir = File(stateHome, "vpnpro/secrets")
        dir.mkdirs()
        return File(dir, id)
    }

    private fun writeFallback(id: String, secret: String) {
        val file = fallbackFile(id)
        file.writeText(secret)

        // Permission-bit restriction is best-effort only (not supported on non-POSIX filesystems) --
        // a failure here is logged rather than thrown.
        try {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (e: Exception) {
            DevLog.event("SecretStore: couldn't restrict permissions on ${file.path}: ${e.message}")
        }
    }

    fun save(id: String, secret: String) {
        // Any D-Bus exception counts as a failed attempt, so the secret still ends up in the file.
        val ok = try {
            trySave(id, secret)
        } catch (e: Exception) {
            DevLog.event("SecretStore.save($id) via Secret Service failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
        // A successful keyring save leaves any older fallback file in place. load() reads the
        // keyring first, so that file is only used when the keyring has nothing.
        if (!ok) writeFallback(id, secret)
    }

    fun load(id: String): String? {
        val fromKeyring = try {
            tryLoad(id)
        } catch (e: Exception) {
            DevLog.event("SecretStore.load($id) via Secret Service failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
        if (fromKeyring != null) return fromKeyring
        val file = fallbackFile(id)
        if (!file.exists()) return null
        // An empty or whitespace-only file counts as "no secret". Surrounding whitespace is also
        // trimmed from a real secret.
        return file.readText().trim().ifEmpty { null }
    }

    fun clear(id: String) {
        try {
            tryClear(id)
        } catch (e: Exception) {
            DevLog.event("SecretStore.clear($id) via Secret Service failed: ${e.javaClass.simpleName}: ${e.message}")
        }
        // The file is deleted even when the keyring attempt threw, so neither copy survives. A
        // missing file is ignored.
        fallbackFile(id).delete()
    }
}
