import java.io.File
import java.util.UUID

// Стабильный per-machine идентификатор. Хранится в
// $XDG_STATE_HOME/vpnpro/device-id (fallback $HOME/.local/state).
//
// Если мы не можем прочитать /etc/machine-id, мы фолбечимся на
// генерированный UUID и всё равно его сохраняем, чтобы повторные запуски
// возвращали один и тот же id.
object DeviceIdStore {
    private val file: File = File(
        System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path,
        "vpnpro",
    ).also { it.mkdirs() }.let { File(it, "device-id") }

    /** Lazily читается из файла или генерируется и сохраняется при первом обращении. */
    val id: String by lazy {
        // A stored file always wins, so the id stays fixed even if machine-id later changes.
        if (file.exists()) {
            file.readText().trim()
        } else {
            // Any read failure or a blank machine-id falls back to a random UUID.
            val machineId = runCatching {
                File("/etc/machine-id").readText().trim()
            }.getOrNull()?.takeIf { it.isNotBlank() }
            val candidate = machineId ?: UUID.randomUUID().toString()
            file.writeText(candidate)
            candidate
        }
    }
}
