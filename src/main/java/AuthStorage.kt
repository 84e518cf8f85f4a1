import java.io.File
import java.net.InetAddress

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Name order: DMI product name plus os-release PRETTY_NAME, then either alone, then the host name,
 * then a fixed label. Any read failure becomes null instead of throwing.
 */
fun defaultDeviceName(): String {
    val model = runCatching {
        File("/sys/class/dmi/id/product_name").readText().trim()
    }.getOrNull()?.takeIf { it.isNotBlank() }
    val osName = runCatching {
        // Quotes around the value are stripped, e.g. PRETTY_NAME="Fedora Linux" gives Fedora
        // Linux.
        File("/etc/os-release").readLines()
            .firstOrNull { it.startsWith("PRETTY_NAME=") }
            ?.substringAfter('=')
            ?.trim('"')
    }.getOrNull()?.takeIf { it.isNotBlank() }
    val name = when {
        model != null && osName != null -> "$model ($osName)"
        model != null -> model
        osName != null -> osName
        else -> runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Linux Desktop"
    }
    // Capped at 100 characters, e.g. model "X" and os "Y" give "X (Y)".
    return name.take(100)
}

// Сериализует параллельные refresh-вызовы.
private val refreshMutex = Mutex()

// Перевыпуск access из refresh. Возвращает новый токен или Failure. Если refresh-токена нет -
// чистим access; если сам refresh отвергнут как Unauthorized - чистим оба токена.
suspend fun refreshTokenAndStore(): Result<String> = refreshMutex.withLock {
    // Loaded inside the lock, so a caller that waited picks up the refresh token the previous
    // holder just saved.
    val stored = RefreshTokenStore.load()
    if (stored == null) {
        TokenStore.clear()
        return Result.failure(UnauthorizedException("No refresh token stored"))
    }
    // The stored expiry is not checked here; the refresh request decides.
    val (refreshToken, _) = stored
    return AuthClient.refreshToken(refreshToken).fold(
        onSuccess = { body ->
            TokenStore.save(body.token)
            RefreshTokenStore.save(body.refreshToken, body.refreshTokenExpiration)
            Result.success(body.token)
        },
        onFailure = {
            if (it is UnauthorizedException) {
                DevLog.event("refreshTokenAndStore: 401, refresh token itself invalid - forcing logout")
                TokenStore.clear()
                RefreshTokenStore.clear()
            } else {
                // Non-401 failures, such as network errors, keep both tokens so a later call can
                // refresh again.
                DevLog.event("refreshTokenAndStore: failed: ${it.javaClass.simpleName}: ${it.message}")
            }
            Result.failure(it)
        },
    )
}

// Один authenticated-вызов с авто-ретраем через refresh.
// - Не Unauthorized -> вернули результат как есть вместе с исходным токеном.
// - Unauthorized -> refresh и повтор ровно один раз; отдаём результат повтора и новый токен.
//   Если refresh сам упал, отдаём исходный результат с исходным токеном.
suspend fun <T> withAuthRetry(token: String, call: suspend (String) -> Result<T>): Pair<Result<T>, String> {
    val first = call(token)
    if (first.exceptionOrNull() !is UnauthorizedException) return first to token
    DevLog.event("withAuthRetry: unauthorized, attempting token refresh")
    val newToken = refreshTokenAndStore().getOrNull() ?: return first to token
    // A 401 on this retry is returned as is, so there is at most one refresh per call.
    val second = call(newToken)
    DevLog.event("withAuthRetry: retry after refresh: $second")
    return second to newToken
}
