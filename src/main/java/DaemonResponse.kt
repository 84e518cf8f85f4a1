import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A response received from the daemon. */
@Serializable
data class DaemonResponse(
    val id: Int,
    val result: JsonElement? = null,
    val error: String? = null,
)
