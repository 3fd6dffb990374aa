/*
 * Asks a Java Edition server for its status over one blocking TCP connection. ping() finds host
 * and port through target(), which calls srv() when no port is typed. It then sends handshake and
 * status request in one write, reads the JSON status and tries a ping/pong to refine the latency.
 * status() and flatten() turn the JSON into a ServerStatus. packet(), readPacket() and the varInt
 * helpers frame every message as a VarInt length, a VarInt id and a body.
 */
package com.talsanix.core.servers

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Base64
import java.util.Hashtable
import javax.naming.directory.InitialDirContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Java Edition server list ping (1.7+) over TCP: handshake, status request, then ping/pong for
 * the latency. Blocking; throws an IOException with a readable message when the server can't be asked.
 */
object ServerPing {
    private const val DEFAULT_PORT = 25565
    private const val CONNECT_TIMEOUT_MS = 3_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * 4 shl 20 is 4 MiB, the largest packet length accepted.
     */
    private const val MAX_PACKET = 4 shl 20
    /**
     * Matches a section sign and the one code character after it, e.g. "§aHi" becomes "Hi".
     */
    private val formatting = Regex("§.")

    /** [address] is "host", "host:port" or "[v6]:port", as servers.dat holds it. */
    fun ping(address: String): ServerStatus {
        val (host, port) = target(address)
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // Every later read waits at most 5 s before throwing SocketTimeoutException.
                socket.soTimeout = READ_TIMEOUT_MS
                val input = DataInputStream(socket.getInputStream().buffered())
                val output = socket.getOutputStream()
                val asked = System.nanoTime()
                // The handshake (protocol -1, host, port, next state 1 for status) and an empty
                // status request, both packet id 0.
                output.write(packet(0) { varInt(-1); writeUTF8(host); writeShort(port); varInt(1) } + packet(0) {})
                // The status response body is one VarInt-prefixed UTF-8 string holding the JSON.
                val json = readPacket(input, 0).let { String(it.readNBytes(it.varInt()), Charsets.UTF_8) }
                // Nanoseconds to milliseconds, e.g. 42_000_000 ns gives 42.
                var latency = (System.nanoTime() - asked) / 1_000_000
                // Some servers close after the status; the status round trip then stands as latency.
                runCatching {
                    val token = System.nanoTime()
                    output.write(packet(1) { writeLong(token) })
                    // The pong must echo the token; a mismatch or any failure keeps the status
                    // round trip as the latency.
                    if (readPacket(input, 1).readLong() == token) latency = (System.nanoTime() - token) / 1_000_000
                }
                return status(json, latency)
            }
        } catch (_: UnknownHostException) {
            throw IOException("Unknown host $host")
        } catch (_: ConnectException) {
            throw IOException("Nothing answers at $host:$port")
        } catch (_: SocketTimeoutException) {
            throw IOException("No answer from $host:$port in time")
        } catch (_: EOFException) {
            throw IOException("$host:$port closed the connection without a status")
        } catch (_: IllegalArgumentException) {
            // IllegalArgumentException covers bad JSON, because SerializationException extends it,
            // and a status that isn't a JSON object.
            throw IOException("$host:$port sent a status that can't be read")
        }
    }

    /**
     * Splits the typed address: "[::1]:25566" gives ("::1", "25566"), "host:25570" splits at its
     * only colon, and a bare IPv6 such as "::1" has several colons, so all of it is the host.
     */
    private fun target(address: String): Pair<String, Int> {
        val text = address.trim()
        val (host, port) = when {
            // coerceAtLeast(1) keeps substring valid when ']' is missing: "[abc" gives an empty
            // host and so the error below.
            text.startsWith("[") -> text.substring(1, text.indexOf(']').coerceAtLeast(1)) to text.substringAfter("]:", "")
            text.count { it == ':' } == 1 -> text.substringBefore(':') to text.substringAfter(':')
            else -> text to ""
        }
        if (host.isBlank()) throw IOException("No host in \"$address\"")
        // With no port typed, an SRV record may supply host and port; otherwise 25565 is used.
        if (port.isEmpty()) return srv(host) ?: (host to DEFAULT_PORT)
        // Rejects ports outside 1..65535, e.g. "0" or "70000".
        val number = port.toIntOrNull()?.takeIf { it in 1..65535 } ?: throw IOException("\"$port\" is not a port")
        return host to number
    }

    /** The `_minecraft._tcp` SRV record of a host name typed without a port, if it has one. */
    private fun srv(host: String): Pair<String, Int>? {
        if (!host.contains('.') || host.all { it.isDigit() || it == '.' || it == ':' }) return null
        // Any lookup or parse failure gives null, so target() falls back to the host on port
        // 25565.
        return runCatching {
            // The JNDI DNS provider with a 1 s first timeout and one retry keeps a missing record
            // cheap.
            val env = Hashtable<String, String>().apply {
                put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory")
                put("com.sun.jndi.dns.timeout.initial", "1000")
                put("com.sun.jndi.dns.timeout.retries", "1")
            }
            // Only the first value of the SRV attribute is read; priority and weight aren't
            // compared.
            val record = InitialDirContext(env).getAttributes("_minecraft._tcp.$host", arrayOf("SRV")).get("SRV")?.get()
            // "priority weight port target."
            record?.toString()?.split(' ')?.let { it[3].trimEnd('.') to it[2].toInt() }
        }.getOrNull()
    }

    /**
     * Missing or non-numeric player counts read as 0, a missing version as empty, and a favicon
     * that isn't valid Base64 gives no icon.
     */
    private fun status(json: String, latencyMs: Long): ServerStatus {
        val root = Json.parseToJsonElement(json).jsonObject
        val players = root["players"] as? JsonObject
        // The description is flattened, e.g. {"text":"A","extra":["B",{"text":"C"}]} gives "ABC",
        // then its formatting codes are stripped and it is trimmed.
        return ServerStatus(
            motd = flatten(root["description"]).replace(formatting, "").trim(),
            online = players?.get("online")?.jsonPrimitive?.intOrNull ?: 0,
            max = players?.get("max")?.jsonPrimitive?.intOrNull ?: 0,
            latencyMs = latencyMs,
            version = ((root["version"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull.orEmpty().replace(formatting, ""),
            icon = (root["favicon"] as? JsonPrimitive)?.contentOrNull
                ?.let { runCatching { Base64.getMimeDecoder().decode(it.substringAfter("base64,")) }.getOrNull() },
        )
    }

    /** A chat component (plain string, {text, extra[]} or a list of them) as plain text. */
    private fun flatten(component: JsonElement?): String = when (component) {
        is JsonPrimitive -> component.contentOrNull.orEmpty()
        is JsonArray -> component.joinToString("") { flatten(it) }
        is JsonObject -> flatten(component["text"]) + flatten(component["extra"])
        else -> ""
    }

    /** VarInt length, VarInt id, then the body. */
    private fun packet(id: Int, body: DataOutputStream.() -> Unit): ByteArray {
        // The id and body are built first so their size is known for the prefix, e.g. the empty
        // status request is id 0 alone and goes out as bytes 1, 0.
        val data = ByteArrayOutputStream().also { DataOutputStream(it).apply { varInt(id); body() } }.toByteArray()
        return ByteArrayOutputStream().also { DataOutputStream(it).apply { varInt(data.size); write(data) } }.toByteArray()
    }

    /** Reads one packet and returns its body after checking the id. */
    private fun readPacket(input: DataInputStream, id: Int): DataInputStream {
        val length = input.varInt()
        // A length below 1 can't even hold the id, and one above 4 MiB is refused before anything
        // is read.
        if (length !in 1..MAX_PACKET) throw IOException("The server sent a packet of $length bytes")
        // readNBytes comes back short only at the end of the stream, which becomes EOFException
        // and so the "closed the connection" message.
        val body = DataInputStream(ByteArrayInputStream(input.readNBytes(length).also { if (it.size < length) throw EOFException() }))
        val got = body.varInt()
        if (got != id) throw IOException("The server answered with packet $got instead of $id")
        return body
    }

    /**
     * Writes 7 bits per byte, low bits first, with the high bit set while more follow. ushr makes
     * negative values end after five bytes, e.g. 300 is AC 02 and -1 is FF FF FF FF 0F.
     */
    private fun DataOutputStream.varInt(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            writeByte(rest and 0x7F or 0x80)
            rest = rest ushr 7
        }
        writeByte(rest)
    }

    /**
     * Protocol strings are a VarInt byte count then UTF-8, not DataOutputStream.writeUTF's 2-byte
     * length.
     */
    private fun DataOutputStream.writeUTF8(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        varInt(bytes.size)
        write(bytes)
    }

    /**
     * Reads at most five bytes (shifts 0 to 28); a continuation bit on the fifth byte means a
     * malformed number.
     */
    private fun InputStream.varInt(): Int {
        var value = 0
        for (shift in 0 until 35 step 7) {
            val byte = read()
            if (byte < 0) throw EOFException()
            value = value or ((byte and 0x7F) shl shift)
            if (byte and 0x80 == 0) return value
        }
        throw IOException("The server sent a malformed number")
    }
}
