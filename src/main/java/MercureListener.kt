import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.stream.Stream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Connects to the Mercure hub and listens for server-status events.
 * Authentication to the hub is via a subscriber token obtained through [MercureClient].
 */
object MercureListener {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Opens a long-lived Server-Sent Events (SSE) subscription against [mercureUrl], authenticated
     * with [subscriberToken], requesting one `match` query parameter per entry in [topics]. Returns
     * the body as a [Stream] of raw lines; callers are responsible for parsing the SSE framing and
     * for consuming the stream.
     *
     * @param mercureUrl Base URL of the Mercure hub's event stream endpoint.
     * @param topics Mercure topics to subscribe to.
     * @param subscriberToken Subscriber token used as the bearer credential.
     * @return The HTTP response whose body is a line-delimited SSE stream.
     */
    private fun openEventStream(
        mercureUrl: String,
        topics: List<String>,
        subscriberToken: String,
    ): HttpResponse<Stream<String>> {
        val client = HttpClient.newHttpClient()

        // Each topic becomes its own URL-encoded `match` parameter, e.g. topics ["a/b", "c"] give
        // "match=a%2Fb&match=c".
        val topicParams = topics.joinToString("&") { "match=${URLEncoder.encode(it, "UTF-8")}" }

        val request = HttpRequest.newBuilder()
            .uri(URI.create("$mercureUrl?$topicParams"))
            .header("Authorization", "Bearer $subscriberToken")
            .GET()
            .build()

        // The line stream is read lazily while the hub keeps the connection open, so consuming it
        // blocks the calling thread.
        return client.send(request, HttpResponse.BodyHandlers.ofLines())
    }

    /**
     * Long-running loop that listens for Mercure server-status events for the current user.
     * Each iteration fetches a fresh subscriber token. If the token fetch reports 401, a
     * refresh-token exchange is attempted before retrying; if the refresh token is rejected
     * (or no auth token is stored), [onAuthFailed] is invoked and the loop stops.
     *
     * While the SSE stream is open, each `data:` frame is parsed as a [MercureEvent] and passed
     * to [onEvent]. Any other failure (connection error, stream ended, non-2xx response) is logged
     * and retried after a fixed delay.
     *
     * @param onAuthFailed Called when authentication can no longer be recovered (no stored token, or
     *     the refresh token was rejected); after this call the loop stops.
     * @param onEvent Callback invoked for every successfully parsed [MercureEvent] received.
     */
    suspend fun listen(
        onAuthFailed: () -> Unit,
        onEvent: (MercureEvent) -> Unit,
    ) {
        while (true) {
            try {
                val authToken = TokenStore.load()
                if (authToken == null) {
                    onAuthFailed()
                    break
                }

                // Fetch a fresh subscriber token each reconnect
                val tokenResult = MercureClient.fetchToken(authToken)
                val tokenException = tokenResult.exceptionOrNull()
                if (tokenException is UnauthorizedException) {
                    DevLog.event("Mercure: token fetch got 401, attempting token refresh")
                    val refreshResult = refreshTokenAndStore()
                    val refreshException = refreshResult.exceptionOrNull()
                    if (refreshException is UnauthorizedException) {
                        DevLog.event("Mercure: token refresh failed (refresh token invalid), logging out")
                        onAuthFailed()
                        break
                    }
                    if (refreshResult.isFailure) {
                        DevLog.event("Mercure: token refresh failed transiently: ${refreshResult.exceptionOrNull()?.message}")
                    }
                    // Both a successful refresh and a transient refresh failure come back here,
                    // and `continue` skips the 5 s delay at the end of the loop, so the next
                    // attempt is 1 s later with whatever auth token is now stored.
                    delay(1000)
                    continue
                }

                // Any other failure from fetchToken is rethrown here, then logged by the outer
                // catch and retried after 5 s.
                val (mercureUrl, subscriberToken, topics) = tokenResult.getOrThrow()
                if (topics.isEmpty()) {
                    DevLog.event("Mercure: no topics to subscribe to, skipping this attempt")
                    // `continue` skips the delay at the end of the loop, so this is the only wait
                    // before the next attempt.
                    delay(5000)
                    continue
                }

                DevLog.event("Mercure: connecting to $mercureUrl, topics=$topics")

                // Interruptible, so cancelling the listener ends the blocking stream read below.
                runInterruptible(Dispatchers.IO) {
                    val response = openEventStream(mercureUrl, topics, subscriberToken)
                    if (response.statusCode() !in 200..299) {
                        val body = try {
                            // At most the first 10 lines are read, so a long or still-open error
                            // body cannot stall the error report.
                            response.body().use { it.limit(10).toList() }.joinToString("\n")
                        } catch (e: Exception) {
                            "<unreadable: ${e.message}>"
                        }
                        throw Exception("Mercure hub HTTP ${response.statusCode()}, body: $body")
                    }

                    DevLog.event("Mercure: SSE connected, topics=$topics")

                    val dataLines = mutableListOf<String>()
                    // This blocks until the hub closes the stream. Data lines not yet followed by
                    // a blank line at that point are dropped. The stream is closed however the
                    // read ends, so its connection is released before a retry.
                    response.body().use { it.forEach { line ->
                        if (line.isEmpty()) {
                            // Blank line terminates an SSE frame
                            if (dataLines.isNotEmpty()) {
                                val payload = dataLines.joinToString("\n")
                                dataLines.clear()
                                try {
                                    val event = json.decodeFromString(MercureEvent.serializer(), payload)
                                    onEvent(event)
                                } catch (e: SerializationException) {
                                    // Only parse errors are caught here. An exception from onEvent
                                    // ends this connection and goes through the outer catch to a
                                    // reconnect.
                                    DevLog.event("Mercure: unparseable event payload: $payload")
                                }
                            }
                        } else if (line.startsWith("data:")) {
                            // Trimming drops the optional space after "data:" and any trailing
                            // whitespace. Multi-line payloads are rejoined with "\n".
                            dataLines.add(line.removePrefix("data:").trim())
                        }
                        // Other SSE fields and comment lines are ignored
                    } }
                }

                DevLog.event("Mercure: SSE stream ended, reconnecting")
            } catch (e: Exception) {
                DevLog.event("Mercure: listen failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            // Wait before retry to avoid tight loop on errors
            delay(5000)
        }
    }
}
