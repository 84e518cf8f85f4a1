import java.io.File
import java.io.RandomAccessFile
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A persistent development log kept on the local filesystem, holding timestamped events and
 * the daemon's debug snapshots.
 */
object DevLog {
    /** `$XDG_STATE_HOME/vpnpro/dev.log`, or `~/.local/state/vpnpro/dev.log`. */
    private val file: File = run {
        val stateHome = System.getenv("XDG_STATE_HOME")
            ?: File(System.getProperty("user.home"), ".local/state").path
        val dir = File(stateHome, "vpnpro")
        dir.mkdirs()
        File(dir, "dev.log")
    }

    /** Appends [msg] as a timestamped section header. */
    fun event(msg: String) {
        file.appendText("\n=== ${Instant.now()} | $msg ===\n")
    }

    /** The last [maxBytes] of the log. */
    fun tail(maxBytes: Int = 6000): String {
        if (!file.exists()) {
            return "(no log file yet)"
        }
        val length = file.length()
        // Reads at most the whole file, so a 2500-byte log with the 6000 default is read in full
        // from offset 0.
        val readLength = minOf(maxBytes.toLong(), length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(length - readLength)
            val bytes = ByteArray(readLength.toInt())
            raf.readFully(bytes)
            // The cut can land inside a multi-byte character; decoding turns those partial bytes
            // into replacement characters.
            return String(bytes, Charsets.UTF_8)
        }
    }

    /**
     * Appends the daemon's debug snapshot to the log, or a failure note if it can't be taken
     * or written.
     */
    suspend fun snapshotFirewallState() {
        // File appends block, so they run on the IO dispatcher, not the caller's.
        withContext(Dispatchers.IO) {
            try {
                file.appendText(VpnDaemonClient.debugSnapshot())
            } catch (e: Exception) {
                file.appendText("--- debugSnapshot FAILED: ${e.message} ---\n")
            }
        }
    }
}
