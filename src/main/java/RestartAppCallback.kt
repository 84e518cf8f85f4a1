import androidx.compose.ui.window.ApplicationScope

/**
 * Builds the restart callback, wrapping [restartApp] for this
 * [ApplicationScope] as a plain `() -> Unit`.
 */
private fun ApplicationScope.restartAppCallback(): () -> Unit = {
    restartApp(this)
}
