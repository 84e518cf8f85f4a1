package com.cynorio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.application
import com.cynorio.backend.loadBackendNativeLibrary
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.system.exitProcess

/**
 * -1 means no known tunnel; quitting turns off only a handle that is 0 or above.
 */
internal var tunnelHandle: Int = -1
private var singleInstanceLockFile: RandomAccessFile? = null
private var connectMode by mutableStateOf(ConnectModeStore.load())

private fun String.toHostPrefix(): String =
    if (contains(':')) "$this/128" else "$this/32"

private fun realCountryDisplayName(): String? {
    val code = RealCountryStore.load() ?: return null
    return runCatching { Locale("", code).getDisplayCountry(Locale.of(currentAppLocale.code)) }.getOrNull()?.takeIf { it.isNotBlank() }
}

fun runApp(startMinimized: Boolean = false) {
    DevLog.event("runApp() entered")
    initAppLocale(LocaleStore.load(), LocaleStore::save)
    acquireSingleInstanceLockOrExit()
    val splashWindow = if (!startMinimized) showSplashWindow() else null
    loadBackendNativeLibrary()
    DevLog.event("loadBackendNativeLibrary() returned")
    setBypassGet { url, bearer -> runCatching { VpnDaemonClient.fetchBypassed(url, bearer) } }
    setOnTokenExpired { refreshTokenAndStore().getOrNull() }
    DevLog.event("App started")
    // Ensure daemon is running and check for an existing tunnel.
    try {
        // Daemon failures here are only logged, so the UI still starts without a daemon.
        kotlinx.coroutines.runBlocking { VpnDaemonClient.ensureRunning() }
    } catch (e: Exception) {
        DevLog.event("VpnDaemon: startup ensureRunning failed: ${e.javaClass.simpleName}: ${e.message}")
    }
    try {
        val h = kotlinx.coroutines.runBlocking { VpnDaemonClient.getActiveHandle() }
        if (h >= 0) { tunnelHandle = h; DevLog.event("Found existing daemon tunnel on startup, handle=$h") }
    } catch (e: Exception) {
        DevLog.event("VpnDaemon: getActiveHandle on startup failed: ${e.javaClass.simpleName}: ${e.message}")
    }
    DevLog.event("daemon startup checks done")

    // This property read is for its side effect: the key is initialized before the UI starts.
    ClientKeyStore.privateKey
    DevLog.event("ClientKeyStore.privateKey touched, entering application{}")

    application {
        runAppContent(startMinimized, splashWindow, this)
    }
}

private fun quitApp(scope: ApplicationScope) {
    if (tunnelHandle >= 0) {
        try { kotlinx.coroutines.runBlocking { VpnDaemonClient.turnOff(tunnelHandle) }; DevLog.event("turnOff called (quit)") }
        catch (e: Exception) { DevLog.event("turnOff on quit failed: ${e.javaClass.simpleName}: ${e.message}") }
    }
    scope.exitApplication()
    // This ends the JVM even if other threads remain after exitApplication().
    exitProcess(0)
}

private fun restartApp(scope: ApplicationScope) {
    // Release the single-instance lock so the new process can acquire it
    singleInstanceLockFile?.close()
    try {
        // A failed spawn is only logged, and this process still exits, leaving no instance
        // running.
        ProcessBuilder("/opt/vipon/bin/vipon").start()
    } catch (e: Exception) {
        DevLog.event("restartApp: failed to spawn new process: ${e.javaClass.simpleName}: ${e.message}")
    }
    scope.exitApplication()
    exitProcess(0)
}
