import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Clients of the backend API. Every call runs on the IO dispatcher and reports through Result:
// a 401 is an UnauthorizedException, the device-limit answer a DeviceLimitException.

@Serializable
data class LoginResult(
    val token: String,
    val refreshToken: String,
    val refreshTokenExpiration: Long,
    val realCountry: String? = null,
    val code: String? = null,
)

@Serializable
data class TokenPair(val token: String, val refreshToken: String, val refreshTokenExpiration: Long)

@Serializable
data class ZoneRanges(val zone: String, val ranges: List<String>)

@Serializable
data class BypassRanges(val zones: List<ZoneRanges> = emptyList(), val bypass: List<String>? = null)

@Serializable
data class MercureToken(val mercureUrl: String, val subscriberToken: String, val topics: List<String>)

@Serializable
private data class RealCountry(val country: String? = null)

private val apiJson = Json { ignoreUnknownKeys = true }
private val apiHttp: HttpClient = HttpClient.newHttpClient()

// Set once by runApp: the GET that goes outside the tunnel (through the daemon) and the token refresh.
private var bypassGet: (suspend (String, String) -> Result<String>)? = null
private var onTokenExpired: (suspend () -> String?)? = null

/** The API base URL; VIPON_API_URL points it elsewhere (tests, dev). */
fun getBaseUrl(): String = System.getenv("VIPON_API_URL") ?: "https://api.vipon.app"

fun setBypassGet(get: suspend (url: String, bearer: String) -> Result<String>) { bypassGet = get }

fun setOnTokenExpired(refresh: suspend () -> String?) { onTokenExpired = refresh }

/** The error field of an API error body, e.g. "unauthorized" or "device_limit"; null for anything else. */
private fun errorOf(body: String): String? =
    runCatching { apiJson.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()

/** One API request; gives the body of a 2xx answer. */
private suspend fun apiCall(method: String, path: String, token: String?, body: JsonObject? = null): Result<String> =
    withContext(Dispatchers.IO) {
        runCatching {
            val req = HttpRequest.newBuilder(URI.create(getBaseUrl() + path))
                .header("Content-Type", "application/json")
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it.toString()) } ?: HttpRequest.BodyPublishers.noBody())
            token?.let { req.header("Authorization", "Bearer $it") }
            val resp = apiHttp.send(req.build(), HttpResponse.BodyHandlers.ofString())
            val text = resp.body()
            when {
                resp.statusCode() == 401 -> throw UnauthorizedException("$method $path: HTTP 401")
                errorOf(text) == "device_limit" -> throw DeviceLimitException("$method $path: device limit reached")
                resp.statusCode() !in 200..299 -> throw Exception("$method $path: HTTP ${resp.statusCode()}: $text")
            }
            text
        }
    }

private inline fun <reified T> Result<String>.decode(): Result<T> = mapCatching { apiJson.decodeFromString<T>(it) }

object AuthClient {
    suspend fun login(code: String?, deviceId: String, applicationId: String, publicKey: String, deviceName: String): Result<LoginResult> =
        apiCall("POST", "/api/auth/login", null, buildJsonObject {
            put("code", code)
            put("deviceId", deviceId)
            put("applicationId", applicationId)
            put("publicKey", publicKey)
            put("deviceName", deviceName)
        }).decode()

    suspend fun refreshToken(refreshToken: String): Result<TokenPair> =
        apiCall("POST", "/api/auth/refresh", null, buildJsonObject { put("refreshToken", refreshToken) }).decode()

    /** Asks for a new server in [zone] in place of the one this device uses there. */
    suspend fun replaceServer(token: String, zone: String?, reason: String): Result<Unit> =
        apiCall("POST", "/api/servers/replace", token, buildJsonObject {
            put("zone", zone)
            put("reason", reason)
        }).map { }

    /**
     * The country the API sees this machine in, asked outside the tunnel. The daemon gives only the
     * body, so an expired token is told by the body; it is refreshed and the GET tried once more.
     */
    suspend fun fetchRealCountryBypassed(token: String): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            val get = bypassGet ?: error("bypass GET not set")
            val url = getBaseUrl() + "/api/me/country"
            var body = get(url, token).getOrThrow()
            if (errorOf(body) == "unauthorized") {
                val newToken = onTokenExpired?.invoke() ?: throw UnauthorizedException("real country: token expired")
                body = get(url, newToken).getOrThrow()
                if (errorOf(body) == "unauthorized") throw UnauthorizedException("real country: unauthorized after refresh")
            }
            // The daemon gives an empty body when the request could not be made.
            if (body.isBlank()) error("real country: no answer")
            apiJson.decodeFromString<RealCountry>(body).country
        }
    }
}

object ServersClient {
    suspend fun fetch(token: String): Result<List<ServerInfo>> = apiCall("GET", "/api/servers", token).decode()
}

object BypassRangesClient {
    suspend fun fetch(token: String): Result<BypassRanges> = apiCall("GET", "/api/bypass-ranges", token).decode()
}

object DevicesClient {
    /** Gives this device a slot, freeing the account's oldest one. */
    suspend fun claimSlot(token: String): Result<Unit> = apiCall("POST", "/api/devices/claim", token).map { }
}

object SitesClient {
    suspend fun list(token: String): Result<List<SiteInfo>> = apiCall("GET", "/api/sites", token).decode()
}

object MercureClient {
    suspend fun fetchToken(authToken: String): Result<MercureToken> = apiCall("GET", "/api/mercure/token", authToken).decode()
}

object AppVersionsClient {
    suspend fun fetchLatest(platform: String): Result<AppVersionInfo> =
        apiCall("GET", "/api/app-versions/latest?platform=${URLEncoder.encode(platform, "UTF-8")}", null).decode()
}
