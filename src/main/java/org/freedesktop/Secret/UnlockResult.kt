/*
 * Holds Unlock's out-values, the paths unlocked right away and a prompt path, by position.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class UnlockResult<A, B>(
    @Position(0) val unlocked: A,
    @Position(1) val prompt: B
) : Tuple()
