/*
 * Holds CreateItem's two out-values, the new item path and a prompt path, by position.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class CreateItemResult<A, B>(
    @Position(0) val item: A,
    @Position(1) val prompt: B
) : Tuple()
