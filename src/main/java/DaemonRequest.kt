import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A request sent to the daemon. */
@Serializable
data class DaemonRequest(
    val id: Int,
    val method: String,
    val params: JsonElement?,
)
