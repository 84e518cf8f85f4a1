/**
 * Persists and retrieves the refresh token alongside its expiration from secure storage.
 */
object RefreshTokenStore {
    private const val ID = "refresh-token"

    /**
     * @return a pair of (token, expiration), or null if not stored or malformed.
     */
    fun load(): Pair<String, Long>? {
        val raw = SecretStore.load(ID) ?: return null
        // The split is at the first '|', e.g. "abc|1700" gives ("abc", 1700). A token containing
        // '|' fails the number parse and loads as null.
        val parts = raw.split("|", limit = 2)
        if (parts.size != 2) return null
        val expiresAt = parts[1].toLongOrNull() ?: return null
        return parts[0] to expiresAt
    }

    fun save(token: String, expiration: Long) {
        SecretStore.save(ID, "$token|$expiration")
    }

    fun clear() {
        SecretStore.clear(ID)
    }
}
