/**
 * Plain Exception subclass that carries only a message, without a cause.
 */
class VpnServiceStartFailedException(message: String) : Exception(message)
