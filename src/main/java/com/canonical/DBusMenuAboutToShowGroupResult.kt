/*
 * Holds the two out-values of AboutToShowGroup, which dbus-java fills by @Position order.
 */
package com.canonical

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class DBusMenuAboutToShowGroupResult<A, B>(
    @Position(0) val updatesNeeded: A,
    @Position(1) val idErrors: B
) : Tuple()
