/*
 * Pairs one menu item id with its named property values, as GetGroupProperties returns them per
 * id.
 */
package com.canonical

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

class DBusMenuGroupProperty(
    @Position(0) val id: Int,
    @Position(1) val properties: Map<String, Variant<*>>
) : Struct()
