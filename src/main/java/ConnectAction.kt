/*
 * Wraps the connect function as a no-argument callable that holds the coroutine scope and the
 * Compose state holders connect works with. A caller can then pass it around as a plain click
 * handler.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ConnectAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<ConnStatus>,
    private val deviceLimitDialog: MutableState<Boolean>,
    private val dialogError: MutableState<String?>,
    private val connectAttempt: MutableState<Int>,
    private val routesUpdating: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call passes the same captured holders, so repeated invocations act on shared state.
     */
    override fun invoke() = connect(
        scope,
        busy,
        status,
        deviceLimitDialog,
        dialogError,
        connectAttempt,
        routesUpdating
    )
}
