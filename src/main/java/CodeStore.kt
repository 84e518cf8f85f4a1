// Код доступа, хранится в SecretStore.
object CodeStore {
    /**
     * The same key is used by load, save and clear.
     */
    private const val ID = "access-code"
    fun load(): String? = SecretStore.load(ID)
    fun save(code: String) = SecretStore.save(ID, code)
    fun clear() = SecretStore.clear(ID)
}
