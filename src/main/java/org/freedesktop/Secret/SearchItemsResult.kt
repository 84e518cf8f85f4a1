/*
 * Holds SearchItems' result, with the matching item paths split into unlocked and locked lists.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class SearchItemsResult<A, B>(
    @Position(0) val unlocked: A,
    @Position(1) val locked: B
) : Tuple()
