/*
 * Returns the client private key, caching it in memory after the first read of SecretStore. A
 * missing or unreadable stored value is replaced by a newly generated key, which is then saved.
 */
import com.cynorio.parser.crypto.Key

object ClientKeyStore {
    private const val ID = "client-private-key"
    private var cachedKey: Key? = null

    private fun generateAndSave(): Key {
        val key = Key.generatePrivateKey()
        SecretStore.save(ID, key.toBase64())
        DevLog.event("ClientKeyStore: generated new client keypair")
        return key
    }

    val privateKey: Key
        get() {
            cachedKey?.let { return it }
            val stored = SecretStore.load(ID)
            val key = if (stored != null) {
                // If fromBase64 returns null, the stored value is overwritten and the old keypair
                // is lost.
                Key.fromBase64(stored) ?: generateAndSave()
            } else {
                generateAndSave()
            }
            cachedKey = key
            return key
        }

    val publicKey: Key
        get() = Key.generatePublicKey(privateKey)

    fun regenerate() {
        SecretStore.clear(ID)
        // The old entry is cleared first, then a new key is saved and cached.
        cachedKey = generateAndSave()
    }
}
