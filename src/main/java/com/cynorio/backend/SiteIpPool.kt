package com.cynorio.backend

import DevLog
import java.net.InetAddress

/** Resolves the sites' domains to the addresses that get routed or excluded. */
class SiteIpPool {
    /** Domain to its IPv4/IPv6 addresses; a name that does not resolve maps to an empty list. */
    fun resolveAll(domains: List<String>): Map<String, List<String>> =
        domains.associateWith { domain ->
            try {
                InetAddress.getAllByName(domain).map { it.hostAddress.substringBefore('%') }.distinct()
            } catch (e: Exception) {
                emptyList()
            }
        }
}

/**
 * The backend has no native library in this build (the tunnel lives in the vpnprod daemon), so
 * there is nothing to load: it logs and returns.
 */
fun loadBackendNativeLibrary() {
    DevLog.event("loadBackendNativeLibrary: no native backend in this build")
}
