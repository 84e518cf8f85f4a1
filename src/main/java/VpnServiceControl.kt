/**
 * Starts the vipon systemd service via polkit, equivalent to:
 *   pkexec systemctl start $UNIT
 *
 * Any failure (non-zero exit or exception) returns false.
 */
object VpnServiceControl {
    /**
     * In DEV the unit is vipon-dev.service, otherwise vipon.service.
     */
    private val UNIT = if (environment == Environment.DEV) "vipon-dev.service" else "vipon.service"

    fun startViaPkexec(): Boolean = runPkexec("systemctl", "start", UNIT)

    private fun runPkexec(vararg command: String): Boolean {
        return try {
            val pb = ProcessBuilder(listOf("pkexec") + command.toList())
            // Merging stderr lets one read capture pkexec and systemctl messages.
            pb.redirectErrorStream(true)
            val proc = pb.start()
            // Drained before waitFor so a full output pipe cannot stall the child.
            val output = proc.inputStream.bufferedReader().readText()
            val exit = proc.waitFor()
            if (exit != 0) {
                DevLog.event("pkexec ${command.joinToString(" ")} failed (exit=$exit): ${output.trim()}")
            }
            exit == 0
        } catch (e: Exception) {
            DevLog.event("pkexec ${command.joinToString(" ")} threw: ${e.message}")
            false
        }
    }
}
