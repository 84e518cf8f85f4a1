/*
 * Holds GetLayout's two out-values, the revision and the root layout item, by position.
 */
package com.canonical

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class DBusMenuGetLayoutResult<A, B>(
    @Position(0) val revision: A,
    @Position(1) val layout: B
) : Tuple()
