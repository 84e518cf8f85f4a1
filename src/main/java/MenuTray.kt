/**
 * Ids of the two entries that MenuTrayItem swaps with the connection state.
 */
internal const val CONNECT_ID = 2
internal const val DISCONNECT_ID = 3

/**
 * "Show/Hide" toggles window visibility, "Exit" quits the app; "Connect" and
 * "Disconnect" carry freedesktop theme icons, "Show/Hide" has none.
 */
internal fun allMenuEntries(): List<MenuEntry> = with(strings()) {
    listOf(
        MenuEntry(1, trayShowHide),
        MenuEntry(CONNECT_ID, trayConnect, iconName = "network-vpn"),
        MenuEntry(DISCONNECT_ID, trayDisconnect, iconName = "network-vpn-disconnected"),
        MenuEntry(4, exit, iconName = "application-exit"),
    )
}
