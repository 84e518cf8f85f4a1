/*
 * Carries one secret as a D-Bus struct: the session path it belongs to, parameter and value bytes,
 * and its content type.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

class SecretValue(
    @Position(0) val session: DBusPath,
    @Position(1) val parameters: List<Byte>,
    @Position(2) val value: List<Byte>,
    @Position(3) val contentType: String
) : Struct()
