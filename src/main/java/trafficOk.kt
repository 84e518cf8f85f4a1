/**
 * Returns checkTunnelConnectivity's Boolean unchanged, adding no logic of its own.
 */
internal fun trafficOk(): Boolean = checkTunnelConnectivity()
