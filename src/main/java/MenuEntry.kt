/**
 * One tray menu item: its dbusmenu id, the shown label and an optional icon.
 */
internal data class MenuEntry(
    val id: Int,
    val label: String,
    /** Freedesktop icon-theme name shown beside the item ("icon-name"); null for none. */
    val iconName: String? = null,
)
