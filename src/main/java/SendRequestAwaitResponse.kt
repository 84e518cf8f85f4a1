/*
 * Suspends until the daemon's response arrives; rethrows if completed exceptionally.
 */
import kotlinx.coroutines.CompletableDeferred

private suspend fun sendRequestAwaitResponse(deferred: CompletableDeferred<DaemonResponse>): DaemonResponse {
    return deferred.await()
}
