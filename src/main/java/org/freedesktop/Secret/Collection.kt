/*
 * Declares the collection call that stores a new item from a property map and a SecretValue,
 * returning the item and prompt paths.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

interface Collection : DBusInterface {
    fun CreateItem(properties: Map<String, @JvmSuppressWildcards Variant<*>>, secret: SecretValue, replace: Boolean): CreateItemResult<DBusPath, DBusPath>
}
