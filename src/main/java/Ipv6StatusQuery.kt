/**
 * Suspends while asking VpnDaemonClient for the IPv6 protection status of IFACE_NAME, as an Int.
 */
private class Ipv6StatusQuery {
    suspend operator fun invoke(): Int =
        VpnDaemonClient.ipv6ProtectionStatus(IFACE_NAME)
}
