/*
 * Reads this PC's network setup; only diagnose sends traffic, asking the router through
 * Router.find.
 */
package com.talsanix.core.hosting.net

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** Looks at this PC's network: its LAN address and what its router says. */
object NetworkProbe {
    /**
     * Interfaces named like container bridges, VMs or VPN tunnels are skipped, case-insensitively.
     */
    private val VIRTUAL = Regex("(?i)^(docker|veth|br-|virbr|vbox|vmnet|zt|tailscale|tun|tap|wg)")

    /** The site-local IPv4 address friends on the same network use; no traffic is sent. */
    fun lanAddress(): String? = runCatching {
        NetworkInterface.networkInterfaces()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !VIRTUAL.containsMatchIn(it.name) }
            .flatMap { it.inetAddresses() }
            .filter { it is Inet4Address && it.isSiteLocalAddress }
            .findFirst().orElse(null)?.hostAddress
    }.getOrNull()

    /** Asks the router (UPnP or NAT-PMP) for its internet-side address. Blocking, a few seconds. */
    fun diagnose(): NetworkDiagnosis {
        val router = Router.find() ?: return NetworkDiagnosis(null, null, null)
        val external = router.externalIp()
        return NetworkDiagnosis(external?.let(::behindProviderNat), router.method, external)
    }

    /** True for a private (RFC 1918) or carrier-grade NAT (100.64.0.0/10) address. */
    fun behindProviderNat(ip: String): Boolean {
        // Unparsable or IPv6 input counts as not behind provider NAT.
        val address = runCatching { InetAddress.getByName(ip) }.getOrNull() as? Inet4Address ?: return false
        val b = address.address
        val cgnat = b[0].toInt() and 0xff == 100 && (b[1].toInt() and 0xc0) == 64
        return address.isSiteLocalAddress || cgnat
    }
}
