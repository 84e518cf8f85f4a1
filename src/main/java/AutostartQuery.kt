/**
 * Reports whether autostart is enabled by delegating to AppAutostart.isEnabled().
 */
internal class AutostartQuery {
    operator fun invoke() = AppAutostart.isEnabled()
}
