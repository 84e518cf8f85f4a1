/*
 * Packages disconnect with its scope and the busy, status and error state holders as a
 * zero-argument callable for UI code.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DisconnectAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<ConnStatus>,
    private val dialogError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = disconnect(scope, busy, status, dialogError)
}
