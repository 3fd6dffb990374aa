/*
 * Talks NAT-PMP to the default gateway over UDP to read the router's external address and to add
 * or remove TCP port mappings. Every exchange goes through ask, which sends a request, waits up to
 * a second, retries once, and turns a non-zero result code or silence into an IOException.
 * discover takes the gateway from the Linux routing table, or else guesses the LAN address's .1,
 * and keeps it only if it answers the address request.
 */
package com.talsanix.core.hosting.net

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/** A router speaking NAT-PMP (RFC 6886) on its port 5351. */
class NatPmpRouter private constructor(private val gateway: InetAddress) : Router {
    override val method = "NAT-PMP"

    override fun externalIp(): String? = runCatching {
        val reply = ask(byteArrayOf(0, 0))
        // The external address is the four bytes at offsets 8 to 11 of the reply.
        InetAddress.getByAddress(reply.copyOfRange(8, 12)).hostAddress
    }.getOrNull()

    override fun open(port: Int, lanIp: String) {
        map(port, LIFETIME_S)
    }

    override fun close(port: Int) {
        // Lifetime 0 asks the router to drop the mapping; failures are ignored.
        runCatching { map(port, 0) }
    }

    private fun map(port: Int, lifetime: Int) {
        // The port goes in twice, as local and requested external port, followed by the lifetime
        // in seconds.
        val request = ByteBuffer.allocate(12).put(0).put(2).putShort(0)
            .putShort(port.toShort()).putShort(port.toShort()).putInt(lifetime).array()
        ask(request)
    }

    /** Sends [request]; returns the answer with result code 0, else throws. */
    private fun ask(request: ByteArray): ByteArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            repeat(TRIES) {
                socket.send(DatagramPacket(request, request.size, gateway, PORT))
                val buf = ByteArray(16)
                val packet = DatagramPacket(buf, buf.size)
                // A timeout moves on to the next try; after TRIES silent tries the loop ends and
                // the throw below runs.
                try { socket.receive(packet) } catch (e: SocketTimeoutException) { return@repeat }
                // The result code is read big-endian from bytes 2 and 3 of the reply.
                val result = ByteBuffer.wrap(buf, 2, 2).short.toInt()
                if (result != 0) throw IOException("The router refused (NAT-PMP result $result)")
                return buf.copyOf(packet.length)
            }
        }
        throw IOException("The router didn't answer")
    }

    companion object {
        private const val PORT = 5351
        private const val TIMEOUT_MS = 1000
        private const val TRIES = 2
        /** NAT-PMP mappings expire; the manager renews them well before this. */
        const val LIFETIME_S = 7200

        /** The default gateway when it speaks NAT-PMP, else null. */
        fun discover(): NatPmpRouter? {
            val router = NatPmpRouter(gateway() ?: return null)
            return router.takeIf { it.externalIp() != null }
        }

        /** The default route's gateway (Linux), else the usual ".1" of the LAN address. */
        private fun gateway(): InetAddress? {
            val route = Path.of("/proc/net/route")
            if (Files.isReadable(route)) {
                // The default route has destination 00000000 and its gateway is little-endian hex,
                // so "0101A8C0" byte-reversed becomes 192.168.1.1.
                Files.readAllLines(route).drop(1).map { it.trim().split(Regex("\\s+")) }
                    .firstOrNull { it.size > 2 && it[1] == "00000000" }
                    ?.let { hex -> return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(Integer.reverseBytes(hex[2].toLong(16).toInt())).array()) }
                // A readable route table without a default route gives null, with no .1 guess.
                return null
            }
            val lan = NetworkProbe.lanAddress() ?: return null
            return InetAddress.getByName(lan.substringBeforeLast('.') + ".1")
        }
    }
}
