/*
 * Renders MainScreenContent offscreen with the test's own login and debug states. The tests drive
 * the screens by their visible texts and then check the stores that the clicks write. The shared
 * top-level states, dialogErrorState, deviceLimitDialogState, tunnelHandle and activePeers, are
 * set by the tests and reset after each one. isLoggedIn decides between the login screen and the
 * main screen. The language test calls initAppLocale directly with a recording save callback and
 * renders nothing.
 */
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import java.util.Locale
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The screens as the window joins them (log in, modes and sites, theme, language, profile, settings, debug):
 * MainScreenContent with the window's states, rendered offscreen.
 */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    private val isLoggedIn = mutableStateOf(false)
    private val showDebug = mutableStateOf(false)
    /**
     * exitApplication does nothing, so no button can end the test process.
     */
    private val app = object : ApplicationScope {
        override fun exitApplication() = Unit
    }

    /**
     * Every state that the test does not own is passed in fresh.
     */
    private fun ComposeUiTest.window() = setContent {
        MainScreenContent(
            rememberCoroutineScope(), showDebug, isLoggedIn, dialogErrorState, mutableStateOf(null),
            deviceLimitDialogState, claimingSlotState, mutableStateOf(ConnStatus.Disconnected), app,
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(0), mutableStateOf(null),
        )
    }

    /**
     * Resets the top-level states, because they outlive each test instance.
     */
    @AfterEach
    fun reset() {
        tunnelHandle = -1
        activePeers.clear()
        dialogErrorState.value = null
        deviceLimitDialogState.value = false
    }

    @Test
    fun `window shows login, debug screen, main screen and its dialogs`() = runComposeUiTest {
        window()
        onNodeWithText("Access code").assertExists()
        onNodeWithText("Debug").performClick()
        // The debug screen shows the device id from DeviceIdStore.
        onNodeWithText("deviceId: ${DeviceIdStore.id}").assertExists()
        onNodeWithText("Close").performClick()
        onNodeWithText("Access code").assertExists()
        isLoggedIn.value = true
        onNodeWithText("Connect").assertExists()
        // Setting the shared error opens the error dialog, and OK clears it back to null.
        dialogErrorState.value = "boom"
        onNodeWithText("OK").performClick()
        assertNull(dialogErrorState.value)
        deviceLimitDialogState.value = true
        onNodeWithText("Device limit reached").assertExists()
        onNodeWithText("Close").performClick()
        assertFalse(deviceLimitDialogState.value)
    }

    @Test
    fun `theme, mode, sub-mode and sites are kept in their stores`() = runComposeUiTest {
        SitesStore.clear()
        isLoggedIn.value = true
        window()
        // A "Light theme" button is taken to mean the current theme is dark. Clicking the button
        // that is offered flips the theme, and ThemeStore must then hold the opposite of dark.
        val dark = runCatching { onNodeWithText("Light theme").assertExists() }.isSuccess
        onNodeWithText(if (dark) "Light theme" else "Dark theme").performClick()
        assertEquals(!dark, ThemeStore.load())

        onNodeWithText("Smart").performClick()
        assertEquals(ConnectMode.Smart, ConnectModeStore.load())
        onNodeWithText("By list").performClick()
        assertEquals(ConnectMode.ByList, ConnectModeStore.load())
        for ((label, mode) in listOf("All except these" to SitesListMode.AllExceptThese, "Only these sites" to SitesListMode.OnlyThese)) {
            // Each list mode is selected by its label and saved in SitesListModeStore.
            onNodeWithText(label).performClick().assertIsSelected()
            assertEquals(mode, SitesListModeStore.load())
        }

        // Mixed-case input is stored lowercase, in both fields of SiteInfo.
        onNode(hasSetTextAction()).performTextInput("Example.org")
        onNodeWithText("Add").performClick()
        onNodeWithText("example.org").assertExists()
        assertEquals(listOf(SiteInfo("example.org", "example.org")), SitesStore.load())
        onNodeWithText("Remove").performClick()
        onNodeWithText("example.org").assertDoesNotExist()
        assertTrue(SitesStore.load().isEmpty())
    }

    @Test
    fun `language comes from the saved code, else the system, and is saved`() {
        // The JVM default locale is saved and restored in finally, so other tests keep their
        // locale.
        val system = Locale.getDefault()
        val saved = mutableListOf<String>()
        try {
            Locale.setDefault(Locale.of("ru"))
            // With no saved code the system locale decides, here "ru", and that code is handed to
            // the save callback.
            initAppLocale(null, saved::add)
            assertEquals("ru", currentAppLocale.code)
            assertEquals("Подключить", strings().trayConnect)
            // The failure text carries the numeric code 5.
            assertEquals("Ошибка VPN (код 5)", text(ConnStatus.VpnFailed(5)))
            initAppLocale("en", saved::add)
            assertEquals("Connect", strings().trayConnect)
            // After "de" the saved code is "en" again: the list ends "ru", "en", "en".
            initAppLocale("de", saved::add)
            assertEquals(listOf("ru", "en", "en"), saved)
        } finally {
            Locale.setDefault(system)
            // Sets English again for the tests that follow, with a save callback that records
            // nothing.
            initAppLocale("en") {}
        }
    }

    @Test
    fun `profile shows the code and log out clears the stores and shows login`() = runComposeUiTest {
        // Fills the stores so that log out has something to clear.
        TokenStore.save("token-1")
        CodeStore.save("123456")
        SitesStore.save(listOf(SiteInfo("a", "a.example")))
        isLoggedIn.value = true
        window()
        onNodeWithText("Profile").performClick()
        onNodeWithText("Access code: 123456").assertExists()
        onNodeWithText("Show account token").performClick()
        onNodeWithText("token-1").assertExists()
        onNodeWithText("Log out").performClick()
        onNodeWithText("Access code").assertExists()
        assertFalse(isLoggedIn.value)
        assertNull(TokenStore.load())
        assertNull(CodeStore.load())
        assertTrue(SitesStore.load().isEmpty())
    }

    @Test
    fun `settings lists the connected peers' server IPs`() = runComposeUiTest {
        // Builds peers that differ only in their IP, used as the server id and IP. A peer is the
        // default when default is true.
        fun peer(ip: String, default: Boolean) =
            ActivePeer(ServerInfo(ip, "de", "pk", null, "wg0", ip, null, "127.0.0.1:1"), "00", default)
        // With a non-negative tunnelHandle and active peers, the main screen offers Disconnect,
        // even though the status passed in is Disconnected.
        tunnelHandle = 3
        activePeers += listOf(peer("10.9.0.1", true), peer("10.9.0.2", false))
        isLoggedIn.value = true
        window()
        onNodeWithText("Disconnect").assertExists()
        onNodeWithText("Settings").performClick()
        onNodeWithText("10.9.0.1").assertExists()
        onNodeWithText("10.9.0.2").assertExists()
    }
}
