/** Keeps the auth JWT in [SecretStore]. */
object TokenStore {
    /**
     * Load, save and clear all use this one key, so there is a single stored token.
     */
    private const val ID = "jwt"

    fun load(): String? = SecretStore.load(ID)

    fun save(token: String) {
        SecretStore.save(ID, token)
    }

    fun clear() {
        SecretStore.clear(ID)
    }
}
