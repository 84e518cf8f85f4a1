import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Connection state shown by the main screen; [text] gives its line. */
sealed class ConnStatus {
    data object Disconnected : ConnStatus()
    data object Connecting : ConnStatus()
    data object Disconnecting : ConnStatus()
    data object SearchingServer : ConnStatus()
    data class Connected(val handle: Int) : ConnStatus()
    data class InterfaceFailed(val rc: Int) : ConnStatus()
    data class VpnFailed(val rc: Int) : ConnStatus()
}

enum class ConnectMode { Smart, Full, ByList }

enum class SitesListMode { OnlyThese, AllExceptThese }

/** One exit server as the API lists it; [presharedKey] is kept in SecretStore, not in servers.json. */
@Serializable
data class ServerInfo(
    val id: String,
    val zone: String? = null,
    val publicKey: String,
    val presharedKey: String? = null,
    val interfaceName: String,
    val ip: String,
    val ipv6: String? = null,
    val endpoint: String,
)

@Serializable
data class SiteInfo(val id: String, val domain: String)

@Serializable
data class MercureEvent(val type: String, val data: JsonElement? = null)

@Serializable
data class AppVersionInfo(val version: String, val downloadUrl: String, val sha256: String)

enum class UpdateProgress { DOWNLOADING, VERIFYING, INSTALLING }

/** What the debug screen shows. */
data class DebugSnapshot(
    val deviceId: String,
    val applicationId: String,
    val publicKeyB64: String,
    val tokenPresent: Boolean,
    val refreshTokenLine: String,
    val realCountry: String?,
    val interfaceName: String,
    val tunnelHandle: String,
    val wasConnected: Boolean,
    val systemHasRoutableIpv6: Boolean,
    val ipv6StateLine: String,
    val serverList: List<ServerInfo>,
    val peers: List<Pair<String?, String>>,
)

enum class Environment { PRODUCTION, DEV }

/** VIPON_ENV=dev selects the dev daemon socket and service; anything else is production. */
val environment: Environment =
    if (System.getenv("VIPON_ENV").equals("dev", ignoreCase = true)) Environment.DEV else Environment.PRODUCTION

/** The API answered 401. */
class UnauthorizedException(message: String) : Exception(message)

/** The account has no free device slot for this device. */
class DeviceLimitException(message: String) : Exception(message)
