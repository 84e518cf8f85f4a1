/*
 * Applies Mercure server events to the server list and UI state while the user is logged in.
 * invoke returns at once when logged out; otherwise it hands MercureListener.listen a lambda that
 * sets isLoggedIn to false and an event handler. The handler dispatches on the event type: remove
 * deletes a server and bumps the failover counter when it was the connected one, add parses and
 * inserts or replaces a server, and message updates the server message text.
 */
import androidx.compose.runtime.MutableState
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class RunAppMercureListener(
    private val isLoggedIn: MutableState<Boolean>,
    private val serverMessage: MutableState<String?>,
    private val failoverTrigger: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // The login state is checked only once, before listening starts.
        if (!isLoggedIn.value) return
        MercureListener.listen(
            { isLoggedIn.value = false },
        ) { event ->
            handleMercureEvent(serverMessage, failoverTrigger, event)
        }
    }

    private fun handleMercureEvent(
        serverMessage: MutableState<String?>,
        failoverTrigger: MutableState<Int>,
        event: MercureEvent,
    ) {
        // Types are matched exactly; any other string is only logged. A message event with no data
        // sets serverMessage to null.
        when (event.type) {
            "remove" -> {
                // A missing payload, a non-object payload or an absent, null or non-primitive id
                // all yield null, which is logged below.
                val id = ((event.data as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull
                if (id != null) {
                    ServerListStore.remove(id)
                    if (id == connectedServerId) {
                        DevLog.event("Mercure 'remove': active server $id removed, switching")
                        // Incrementing gives every removal of the active server a new value, so
                        // observers of the counter see a change even after earlier removals.
                        failoverTrigger.value++
                    }
                } else {
                    DevLog.event("Mercure 'remove': missing id in payload: ${event.data}")
                }
            }
            "add" -> {
                event.data?.let { data ->
                    try {
                        // A payload that does not fit ServerInfo throws SerializationException,
                        // which is logged and dropped, so the server list stays unchanged. An add
                        // event with null data is ignored without a log entry.
                        val server = Json.decodeFromJsonElement(ServerInfo.serializer(), data)
                        ServerListStore.addOrReplace(server)
                    } catch (e: SerializationException) {
                        DevLog.event("Mercure 'add': unparseable server payload: $data")
                    }
                }
            }
            "message" -> serverMessage.value = event.data?.jsonPrimitive?.contentOrNull
            else -> DevLog.event("Mercure: unhandled event type '${event.type}'")
        }
    }
}
