/*
 * Picks one piece of join advice from reachability, router and provider findings. Cases are
 * checked in a fixed order: a successful check wins over everything, an unchecked port comes next,
 * and only an unreachable port has its reasons told apart.
 */
package com.talsanix.core.hosting.net

/** Turns what is known about the network into advice on how friends can join. */
object NetworkAdvice {
    /**
     * [routerIp] is the router's internet-side address from the port mapping (null when no
     * router opened the port), [publicIp] the address the reachability check saw.
     */
    fun verdict(
        port: Int,
        lanAddress: String?,
        routerIp: String?,
        publicIp: String?,
        reach: Reachability,
        providerNat: Boolean?,
    ): NetworkVerdict {
        // Empty when the LAN address is unknown; trim then removes the trailing space this leaves.
        val lan = lanAddress?.let { "Friends on your Wi-Fi join at $it:$port." } ?: ""
        val sharedAddress = providerNat == true ||
            (routerIp != null && publicIp != null && routerIp != publicIp)
        return when {
            reach == Reachability.REACHABLE -> NetworkVerdict(
                "Friends can join",
                "Give friends this address. $lan".trim(),
                publicIp?.let { "$it:$port" }, ok = true,
            )
            // Before a check, the only address offered is the LAN one.
            reach == Reachability.NOT_CHECKED -> NetworkVerdict(
                "Not checked yet",
                "Use \"Can friends reach me?\" while the server runs. $lan".trim(),
                lanAddress?.let { "$it:$port" }, ok = false,
            )
            sharedAddress -> NetworkVerdict(
                "Your internet provider shares your address",
                "Your connection has no address of its own (carrier-grade NAT), so no router setting can let friends in. Use playit.gg instead. $lan".trim(),
                null, ok = false,
            )
            routerIp == null -> NetworkVerdict(
                "Your router keeps friends out",
                "Forward TCP port $port on your router to ${lanAddress ?: "this PC"}, or use playit.gg. $lan".trim(),
                null, ok = false,
            )
            else -> NetworkVerdict(
                "A firewall blocks the server",
                "Your router opened port $port, but nothing got through. Allow Java through this PC's firewall, or use playit.gg. $lan".trim(),
                null, ok = false,
            )
        }
    }
}
