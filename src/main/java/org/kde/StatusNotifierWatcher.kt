/*
 * Declares the watcher call an item uses to register its service.
 */
package org.kde

import org.freedesktop.dbus.interfaces.DBusInterface

interface StatusNotifierWatcher: DBusInterface {
  fun RegisterStatusNotifierItem(service: String)
}
