/*
 * Downloads an update package, checks it, and installs it, reporting each phase through onStep.
 * The download is refused unless its scheme and host match getBaseUrl(). The file's SHA-256 must
 * match info.sha256 before pkexec runs apt-get on it. Every outcome is returned as a Result, and
 * the temporary file is deleted on every path.
 */
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.security.MessageDigest

object AppUpdateInstaller {

    enum class Step {
        DOWNLOADING,
        VERIFYING,
        INSTALLING
    }

    suspend fun downloadAndInstall(
        info: AppVersionInfo,
        onStep: (Step) -> Unit = {}
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The temp file is created before the try so that finally can delete it even after an
        // early return.
        val tmpFile = File.createTempFile("vipon_${info.version}_", ".deb")
        try {
            onStep(Step.DOWNLOADING)

            // Only accept packages served from the same scheme and host as the API server
            val targetUri = URI(info.downloadUrl)
            val baseUri = URI(getBaseUrl())
            if (targetUri.scheme != baseUri.scheme || targetUri.host != baseUri.host) {
                return@withContext Result.failure(
                    Exception("update download host (${targetUri.host}) doesn't match the trusted server (${baseUri.host}), refusing to install")
                )
            }

            // A network or disk error thrown here becomes a failed Result through the catch below.
            targetUri.toURL().openStream().use { input ->
                tmpFile.outputStream().use { input.copyTo(it) }
            }

            onStep(Step.VERIFYING)
            val actual = sha256(tmpFile)
            // Case is ignored because sha256() emits lowercase hex, while the expected value may
            // be uppercase.
            if (!actual.equals(info.sha256, ignoreCase = true)) {
                return@withContext Result.failure(Exception("downloaded file's checksum doesn't match (expected ${info.sha256}, got $actual)"))
            }

            onStep(Step.INSTALLING)
            val process = ProcessBuilder(
                "pkexec", "apt-get", "install", "-y", tmpFile.absolutePath
            ).redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so a full pipe cannot stall the process;
            // stderr is merged into it.
            val output = process.inputStream.bufferedReader().readText()
            val exit = process.waitFor()

            if (exit == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("install failed (exit=$exit): ${output.trim()}"))
            }
        } catch (t: Exception) {
            Result.failure(t)
        } finally {
            tmpFile.delete()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits (-1 gives "ff"), so the result is 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
