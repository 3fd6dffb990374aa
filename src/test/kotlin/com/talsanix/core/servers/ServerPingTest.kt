/*
 * Checks ServerPing.ping's failures. A loopback port with nothing listening gives an IOException
 * whose message starts "Nothing answers at", and an address with a non-numeric port also raises
 * IOException.
 */
package com.talsanix.core.servers

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ServerPingTest {
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun `a closed port gives a readable error and no latency`() {
        val address = "${loopback.hostAddress}:${freePort()}"
        val error = assertFailsWith<IOException> { ServerPing.ping(address) }
        assertTrue(error.message!!.startsWith("Nothing answers at"), error.message)
        assertFailsWith<IOException> { ServerPing.ping("host:notaport") }
    }

    /**
     * Binding port 0 lets the system pick a free port, which use() closes again so nothing listens
     * there.
     */
    private fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }
}
