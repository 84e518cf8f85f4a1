import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant
import org.kde.StatusNotifierItem

/**
 * The StatusNotifierItem exported at [OBJECT_PATH]. One class implements both
 * StatusNotifierItem and Properties, so the item's properties are served by
 * the same exported object.
 */
class SniTrayItem(
    override val iconName: String,
    private val onActivate: () -> Unit,
    private val onSecondaryActivate: () -> Unit,
    private val onContextMenu: (Int, Int) -> Unit,
) : StatusNotifierItem, Properties {
    override fun getObjectPath(): String = OBJECT_PATH

    /**
     * Click coordinates are ignored for both activations.
     */
    override fun Activate(x: Int, y: Int) = onActivate()
    override fun SecondaryActivate(x: Int, y: Int) = onSecondaryActivate()
    override fun ContextMenu(x: Int, y: Int) = onContextMenu(x, y)
    /**
     * Scroll events are accepted and dropped.
     */
    override fun Scroll(delta: Int, orientation: String) {}

    override val category = "Hardware"
    override val id = "vpnpro"
    override val title = "VPNPro"
    override val status = "Active"
    /**
     * False makes hosts call Activate on a primary click instead of opening the menu.
     */
    override val itemIsMenu = false
    // Points at the com.canonical.dbusmenu object exported at /MenuBar.
    override val menu = DBusPath(MenuTrayItem.OBJECT_PATH)

    /**
     * The interface name is ignored, and an unknown property name gives null cast to A.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(interfaceName: String, propertyName: String): A =
        getAll()[propertyName] as A

    override fun <A> Set(interfaceName: String, propertyName: String, value: A) {
        // There are no settable properties here.
    }

    private fun getAll(): Map<String, Any> = mapOf(
        "Category" to category,
        "Id" to id,
        "Title" to title,
        "Status" to status,
        "IconName" to iconName,
        "ItemIsMenu" to itemIsMenu,
        "Menu" to menu,
    )

    /**
     * Each value is wrapped in a Variant, which the D-Bus GetAll reply requires.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
        getAll().mapValues { Variant(it.value) }

    companion object {
        const val OBJECT_PATH = "/StatusNotifierItem"
    }
}
