import com.cynorio.parser.Config
import com.cynorio.parser.InterfaceSection
import com.cynorio.parser.PeerSection

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile

import kotlin.collections.listOf
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

private var tunnelHandle = -1

private var singleInstanceLockFile: RandomAccessFile? = null

private const val REPLACEMENT_POLL_INTERVAL_MS = 500L

// Polls the server list for a server whose id is not in excludeIds; gives up with null after 20 polls.
private suspend fun waitForReplacementServer(excludeIds: Set<String>): ServerInfo? {
    // At most 20 polls of 500 ms, so about 10 seconds before giving up.
    repeat(20) {
        delay(REPLACEMENT_POLL_INTERVAL_MS)
        val candidate = ServerListStore.loadWithSecrets().firstOrNull { it.id !in excludeIds }
        if (candidate != null) return candidate
    }
    return null
}

// True only when a TCP connection to 1.1.1.1:443 succeeds through the tunnel. A short timeout fails fast so the
// next candidate node can be tried promptly.
private fun checkTunnelConnectivity(): Boolean {
    return try {
        java.net.Socket().use { it.connect(java.net.InetSocketAddress("1.1.1.1", 443), 4000) }
        true
    } catch (e: Exception) {
        DevLog.event("checkTunnelConnectivity failed: " + e.javaClass.simpleName + ": " + e.message)
        false
    }
}

// The core's uapi dump lists "public_key=" then "last_handshake_time_sec=" per peer; returns key->established.
private fun parsePeerHandshakes(uapiConfig: String): Map<String, Boolean> {
    val out = LinkedHashMap<String, Boolean>()
    var currentKey: String? = null
    for (line in uapiConfig.lineSequence()) {
        when {
            line.startsWith("public_key=") -> {
                currentKey = line.substringAfter('=')
                // A peer starts as not established, and a repeated public_key line keeps any
                // earlier true.
                out.putIfAbsent(currentKey, false)
            }
            line.startsWith("last_handshake_time_sec=") -> {
                // A handshake line that comes before any public_key line has no peer and is
                // skipped.
                val key = currentKey ?: continue
                // A zero or unparsable value counts as no handshake.
                val secs = line.substringAfter('=').toLongOrNull() ?: 0L
                if (secs > 0) out[key] = true
            }
        }
    }
    return out
}

// Sends a config with the given peer and its allowed IPs to the running tunnel; true when the daemon returns 0.
private suspend fun pushPeerAllowedIps(peer: ActivePeer, allowedIps: String): Boolean {
    val clientPrivate = ClientKeyStore.getPrivateKey()
    val serverInterface = InterfaceSection(clientPrivate.toBase64())
    val serverPeer = PeerSection(
        publicKey = peer.server.publicKey,
        allowedIps = allowedIps,
        endpoint = null,
        presharedKey = peer.server.presharedKey,
    )
    val fullConfig = Config(serverInterface, listOf(serverPeer)).asQuickString()
    val rc = VpnDaemonClient.updateTunnelPeers(tunnelHandle, fullConfig)
    DevLog.event("updateTunnelPeers(peer=${peer.server.id}, allowedIPs=$allowedIps) -> $rc")
    return rc == 0
}

private fun trayIconImage(size: Int = 32): BufferedImage {
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    // Scale the program logo to the tray size.
    g.drawImage(trayIconSource, 0, 0, size, size, null)
    g.dispose()
    return img
}

private fun acquireSingleInstanceLockOrExit() {
    val stateDir = System.getenv("XDG_STATE_HOME")
        ?: File(System.getProperty("user.home"), ".local/state").path
    val dir = File(stateDir, "vpnpro").also { it.mkdirs() }
    val lockFile = dir.resolve("vpnpro.lock")
    val raf = RandomAccessFile(lockFile, "rw")
    val channel = raf.channel
    // tryLock returns null without blocking when another process holds the lock.
    val lock = channel.tryLock()
    if (lock == null) {
        DevLog.event("Another instance is already running - exiting")
        exitProcess(0)
    }
    // Keeping the file open keeps its channel and lock alive for the life of the process; closing
    // it would release the lock and let a second instance start.
    singleInstanceLockFile = raf
}

private fun showSplashWindow(): java.awt.Window {
    val logo = try {
        Thread.currentThread().contextClassLoader.getResourceAsStream("images/wordmark-ember.png")
            ?.use { javax.imageio.ImageIO.read(it) }
    } catch (_: Throwable) { null }

    val win = object : java.awt.Window(null as java.awt.Frame?) {
        override fun paint(g: java.awt.Graphics) {
            g.color = background
            g.fillRect(0, 0, width, height)
            if (logo != null) {
                // A logo larger than the window gives negative offsets, so it stays centered and
                // its edges are clipped.
                val x = (width - logo.width) / 2
                val y = (height - logo.height) / 2
                g.drawImage(logo, x, y, null)
            }
        }
    }

    win.background = java.awt.Color(14, 20, 32)

    val w = 360
    val h = 720

    win.size = java.awt.Dimension(w, h)

    // Restore the last saved position; without one, center on the primary screen.
    val saved = WindowPositionStore.loadRaw()
    val (x, y) = if (saved != null) {
        saved.first to saved.second
    } else {
        val gc = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        val bounds = gc.bounds
        // On a 1920x1080 screen at origin 0,0 this gives x = (1920 - 360) / 2 = 780 and y = (1080
        // - 720) / 2 = 180.
        val centerX = bounds.x + (bounds.width - w) / 2
        val centerY = bounds.y + (bounds.height - h) / 2
        centerX to centerY
    }

    win.setLocation(x, y)
    win.isVisible = true
    return win
}
