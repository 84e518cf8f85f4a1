/*
 * Holds OpenSession's out-values, the algorithm output Variant and the session path, by position.
 */
package org.freedesktop.Secret

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class OpenSessionResult<A, B>(
    @Position(0) val output: A,
    @Position(1) val result: B
) : Tuple()
