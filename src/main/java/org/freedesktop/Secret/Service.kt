/*
 * Declares the service entry points: open a session, find items by string attributes, unlock
 * object paths and resolve an alias name to a path.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

interface Service : DBusInterface {
    fun OpenSession(algorithm: String, input: Variant<*>): OpenSessionResult<Variant<*>, DBusPath>

    fun SearchItems(attributes: Map<String, String>): SearchItemsResult<List<DBusPath>, List<DBusPath>>

    fun Unlock(objects: List<DBusPath>): UnlockResult<List<DBusPath>, DBusPath>

    fun ReadAlias(name: String): DBusPath
}
