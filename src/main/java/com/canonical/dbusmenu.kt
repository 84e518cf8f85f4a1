/*
 * Declares the remote menu interface that dbus-java turns into a proxy: its methods become D-Bus
 * calls, the nested class a signal, and the annotated getters read-only properties. Callers fetch
 * the item tree with GetLayout, read single values through GetGroupProperties or GetProperty, and
 * report user actions through Event or EventGroup. AboutToShow and AboutToShowGroup are the calls
 * made before a menu is displayed.
 */
package com.canonical

import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusProperty
import org.freedesktop.dbus.annotations.PropertiesEmitsChangedSignal
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

interface dbusmenu : DBusInterface {
    /**
     * Signal carrying a layout revision and a parent id; both are also passed to DBusSignal, so
     * they are sent in that order.
     */
    class LayoutUpdated(path: String, val revision: UInt32, val parentId: Int) : DBusSignal(path, revision, parentId)

    fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): DBusMenuGetLayoutResult<UInt32, DBusMenuLayoutItem>

    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<DBusMenuGroupProperty>

    fun GetProperty(id: Int, name: String): Variant<*>

    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    fun EventGroup(events: Array<DBusMenuEvent>): IntArray

    fun AboutToShow(id: Int): Boolean

    fun AboutToShowGroup(ids: List<Int>): DBusMenuAboutToShowGroupResult<IntArray, IntArray>

    /**
     * CONST means no PropertiesChanged signal is emitted for this value, so a value read once can
     * be reused.
     */
    @get:DBusBoundProperty(name = "Version", type = Int::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
    val version: Int

    @get:DBusBoundProperty(name = "Status", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
    val status: String

    @get:DBusBoundProperty(name = "TextDirection", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
    val textDirection: String
}
