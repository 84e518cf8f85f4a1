/*
 * Describes one menu node as a D-Bus struct; each child is wrapped in a Variant of this same type,
 * so the tree can nest repeatedly.
 */
package com.canonical

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

class DBusMenuLayoutItem(
    @Position(0) val id: Int,
    @Position(1) val properties: Map<String, Variant<*>>,
    @Position(2) val children: List<Variant<DBusMenuLayoutItem>>
) : Struct()
