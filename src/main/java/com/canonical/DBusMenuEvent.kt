/*
 * Carries one menu event as a D-Bus struct whose four fields are marshalled in @Position order;
 * EventGroup takes an array of these.
 */
package com.canonical

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

class DBusMenuEvent(
    @Position(0) val id: Int,
    @Position(1) val eventId: String,
    @Position(2) val data: Variant<*>,
    @Position(3) val timestamp: UInt32
) : Struct()
