/*
 * Describes the D-Bus interface a tray item exports, as dbus-java binds it. Method names are sent
 * over the bus as written, and each annotated getter is served as a read-only property under its
 * name attribute, not its Kotlin name.
 */
package org.kde

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusBoundProperty
import org.freedesktop.dbus.annotations.DBusProperty
import org.freedesktop.dbus.annotations.PropertiesEmitsChangedSignal
import org.freedesktop.dbus.interfaces.DBusInterface

interface StatusNotifierItem: DBusInterface {
  /**
   * Method names stay capitalized because dbus-java uses them verbatim as D-Bus member names.
   */
  fun Activate(x: Int, y: Int)
  fun SecondaryActivate(x: Int, y: Int)
  fun ContextMenu(x: Int, y: Int)
  fun Scroll(delta: Int, orientation: String)

  /**
   * CONST means no PropertiesChanged signal is sent, so hosts may cache the value; every property
   * below uses it.
   */
  @get:DBusBoundProperty(name = "Category", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val category: String

  @get:DBusBoundProperty(name = "Id", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val id: String

  @get:DBusBoundProperty(name = "Title", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val title: String

  @get:DBusBoundProperty(name = "Status", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val status: String

  @get:DBusBoundProperty(name = "IconName", type = String::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val iconName: String

  @get:DBusBoundProperty(name = "ItemIsMenu", type = Boolean::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val itemIsMenu: Boolean

  /**
   * Typed as DBusPath so it travels as an object path rather than a string.
   */
  @get:DBusBoundProperty(name = "Menu", type = DBusPath::class, access = DBusProperty.Access.READ, emitChangeSignal = PropertiesEmitsChangedSignal.EmitChangeSignal.CONST)
  val menu: DBusPath
}
