/*
 * Serves the tray's menu over D-Bus as one flat level of items, built again from allMenuEntries on
 * every call. setConnected writes a volatile flag that entries() reads, so layout, group-property
 * and single-property queries all filter the same way and the flag can be set from another thread.
 * Clicks, whether they arrive singly or grouped, go through handleEvent to the constructor
 * callbacks. The Properties side reports fixed Version, Status and TextDirection values.
 */
import com.canonical.DBusMenuAboutToShowGroupResult
import com.canonical.DBusMenuEvent
import com.canonical.DBusMenuGetLayoutResult
import com.canonical.DBusMenuGroupProperty
import com.canonical.DBusMenuLayoutItem
import com.canonical.dbusmenu
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The tray's `com.canonical.dbusmenu` object, exported at [OBJECT_PATH]. It also answers
 * `org.freedesktop.DBus.Properties` for the menu's own Version, Status and TextDirection.
 */
class MenuTrayItem(
    private val iconName: String,
    private val onToggleWindow: () -> Unit,
    private val onConnect: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val onExit: () -> Unit,
) : dbusmenu, Properties {
    /** Whether the menu offers "Disconnect" instead of "Connect". */
    @Volatile
    private var connected: Boolean = false

    private val rootProperties: Map<String, Variant<*>> = emptyMap()

    /**
     * This only affects what later layout and property calls return; nothing here signals the host
     * that the menu changed.
     */
    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /** Entries shown right now: connected swaps "Connect" out for "Disconnect". */
    private fun entries(): List<MenuEntry> = allMenuEntries().filter {
        // When connected is true, id 2 is dropped and ids 1, 3 and 4 remain; when it is false, id
        // 3 is dropped and ids 1, 2 and 4 remain.
        it.id != if (connected) CONNECT_ID else DISCONNECT_ID
    }

    // ---- D-Bus object ----------------------------------------------------------
    override fun getObjectPath(): String = OBJECT_PATH

    /**
     * The (id, property) -> value dictionary shared by GetLayout, GetGroupProperties
     * and GetProperty. Top-level items are always leaves, so the three methods agree.
     */
    private fun itemProperties(entry: MenuEntry): Map<String, Variant<*>> = buildMap {
        put("label", Variant(entry.label))
        put("enabled", Variant(true))
        // An entry with a null iconName gets no "icon-name" key, so GetProperty for that name on
        // id 1 throws.
        entry.iconName?.let { put("icon-name", Variant(it)) }
    }

    private fun leafLayout(entry: MenuEntry) =
        DBusMenuLayoutItem(entry.id, itemProperties(entry), emptyList())

    // ---- com.canonical.dbusmenu methods ----------------------------------------
    override fun GetLayout(
        parentId: Int,
        recursionDepth: Int,
        propertyNames: List<String>,
    ): DBusMenuGetLayoutResult<UInt32, DBusMenuLayoutItem> {
        // Each child is wrapped with the explicit signature (ia{sv}av): an id, a property
        // dictionary and an empty child list.
        val children = entries().map { Variant(leafLayout(it), "(ia{sv}av)") }
        // The root has id 0 and holds every visible entry as a child; the revision returned
        // alongside it is always 1.
        val root = DBusMenuLayoutItem(0, rootProperties, children)
        return DBusMenuGetLayoutResult(UInt32(1), root)
    }

    /**
     * An empty ids list returns all visible entries. Ids that are not shown, such as 2 while
     * connected, are left out rather than raised as errors.
     */
    override fun GetGroupProperties(
        ids: List<Int>,
        propertyNames: List<String>,
    ): MutableList<DBusMenuGroupProperty> = entries()
        .filter { ids.isEmpty() || it.id in ids }
        .map { DBusMenuGroupProperty(it.id, itemProperties(it)) }
        .toMutableList()

    /**
     * This throws for ids hidden by the connection state as well as unknown ones, for example id 3
     * while disconnected.
     */
    override fun GetProperty(id: Int, name: String): Variant<*> {
        val entry = entries().firstOrNull { it.id == id }
            ?: throw DBusExecutionException("Unknown menu item id $id")
        return itemProperties(entry)[name]
            ?: throw DBusExecutionException("Unknown property $name")
    }

    private fun handleEvent(id: Int, eventId: String) {
        // Events other than "clicked" are dropped, and an id outside 1 to 4 matches no branch and
        // does nothing.
        if (eventId != "clicked") return
        when (id) {
            1 -> onToggleWindow()
            CONNECT_ID -> onConnect()
            DISCONNECT_ID -> onDisconnect()
            4 -> onExit()
        }
    }

    override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) =
        handleEvent(id, eventId)

    /**
     * Events are handled in array order, and the empty array reports no failed ids.
     */
    override fun EventGroup(events: Array<DBusMenuEvent>): IntArray {
        events.forEach { handleEvent(it.id, it.eventId) }
        return IntArray(0)
    }

    override fun AboutToShow(id: Int): Boolean = true

    /**
     * Every requested id is reported as needing an update, and no id is reported as an error.
     */
    override fun AboutToShowGroup(ids: List<Int>): DBusMenuAboutToShowGroupResult<IntArray, IntArray> =
        DBusMenuAboutToShowGroupResult(ids.toIntArray(), IntArray(0))

    // ---- Properties ------------------------------------------------------------
    override val version: Int get() = 3
    override val status: String get() = "normal"
    override val textDirection: String get() = "ltr"

    private fun allProperties(): Map<String, Any> = mapOf(
        "Version" to version,
        "Status" to status,
        "TextDirection" to textDirection,
    )

    /**
     * The lookup uses only the property name, so an unknown name yields null cast to A.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(interfaceName: String, propertyName: String): A =
        allProperties()[propertyName] as A

    override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {
        // No writable properties.
    }

    /**
     * Wraps each of the three values in a Variant without checking interfaceName.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
        allProperties().mapValues { Variant(it.value) }

    companion object {
        const val OBJECT_PATH = "/MenuBar"
    }
}
