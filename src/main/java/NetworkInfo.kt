import java.net.Inet6Address
import java.net.NetworkInterface

/** True when an up, non-loopback interface has a global unicast IPv6 address (2000::/3). */
fun systemHasRoutableIpv6(): Boolean =
    NetworkInterface.networkInterfaces().anyMatch { nif ->
        nif.isUp && !nif.isLoopback &&
            nif.inetAddresses().anyMatch { it is Inet6Address && (it.address[0].toInt() and 0xe0) == 0x20 }
    }
