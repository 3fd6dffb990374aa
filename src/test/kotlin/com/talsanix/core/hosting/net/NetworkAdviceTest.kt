/*
 * Checks how NetworkAdvice.verdict picks its title and the address to share. It works from the
 * router's internet address, the address the checker saw, the reachability result and an optional
 * provider-NAT flag. It also checks NetworkProbe.behindProviderNat's address classification.
 */
package com.talsanix.core.hosting.net

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NetworkAdviceTest {
    /**
     * Every call uses port 25565 and LAN address 192.168.1.20.
     */
    private fun verdict(routerIp: String?, publicIp: String?, reach: Reachability, providerNat: Boolean? = null) =
        NetworkAdvice.verdict(25565, "192.168.1.20", routerIp, publicIp, reach, providerNat)

    @Test
    fun `advice follows what the checks found`() {
        // Reachable gives ok and shares the public address with the port.
        val reachable = verdict("203.0.113.5", "203.0.113.5", Reachability.REACHABLE)
        assertTrue(reachable.ok)
        assertEquals("203.0.113.5:25565", reachable.address)

        // Not checked gives not ok and offers only the LAN address.
        val unchecked = verdict(null, null, Reachability.NOT_CHECKED)
        assertFalse(unchecked.ok)
        assertEquals("192.168.1.20:25565", unchecked.address)

        // The router's own internet address differs from the one the checker saw: shared address.
        assertEquals("Your internet provider shares your address", verdict("100.64.3.4", "203.0.113.5", Reachability.UNREACHABLE).title)
        assertEquals("Your internet provider shares your address", verdict(null, "203.0.113.5", Reachability.UNREACHABLE, providerNat = true).title)
        // Unreachable with no router address and no NAT flag is blamed on the router.
        assertEquals("Your router keeps friends out", verdict(null, "203.0.113.5", Reachability.UNREACHABLE).title)
        // Matching addresses yet unreachable point to a firewall, and no address is offered.
        val firewall = verdict("203.0.113.5", "203.0.113.5", Reachability.UNREACHABLE)
        assertEquals("A firewall blocks the server", firewall.title)
        assertNull(firewall.address)

        assertTrue(NetworkProbe.behindProviderNat("100.100.1.1"))
        assertTrue(NetworkProbe.behindProviderNat("10.0.0.1"))
        assertFalse(NetworkProbe.behindProviderNat("100.128.0.1"))
        assertFalse(NetworkProbe.behindProviderNat("203.0.113.5"))
    }
}
