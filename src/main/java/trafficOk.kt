/**
 * Returns the result of checkTunnelConnectivity() unchanged, with no extra conditions.
 */
private fun trafficOk(): Boolean = checkTunnelConnectivity()
