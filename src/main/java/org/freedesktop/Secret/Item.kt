/*
 * Declares the per-item interface: GetSecret returns the item's SecretValue for a session path,
 * Delete returns a path, and Locked is read-only.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusProperty
import org.freedesktop.dbus.annotations.PropertiesEmitsChangedSignal
import org.freedesktop.dbus.interfaces.DBusInterface

interface Item : DBusInterface {
    fun GetSecret(session: DBusPath): SecretValue

    fun Delete(): DBusPath

    /**
     * FALSE means changes are not signalled, so this value should be read again rather than
     * cached.
     */
    @get:DBusBoundProperty(name = "Locked", type = Boolean::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.FALSE)
    val isLocked: Boolean
}
