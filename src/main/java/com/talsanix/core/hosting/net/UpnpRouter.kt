/*
 * Finds a gateway on the local network with one SSDP multicast search and then drives it through
 * SOAP calls. discover reads replies until a reply's location leads to a description that names a
 * WAN IP or PPP connection service. It builds a router from that service's resolved control URL
 * and type. Every later call goes through soap, which posts an envelope to that URL and parses the
 * XML answer. externalIp and close swallow failures, while open lets them propagate to the caller.
 */
package com.talsanix.core.hosting.net

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory

/** An Internet Gateway Device found by SSDP, driven over SOAP. */
class UpnpRouter private constructor(private val controlUrl: String, private val serviceType: String) : Router {
    override val method = "UPnP"

    /**
     * Any failure, and a blank address, both come back as null.
     */
    override fun externalIp(): String? = runCatching {
        text(soap("GetExternalIPAddress", emptyList()), "NewExternalIPAddress")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    override fun open(port: Int, lanIp: String) {
        // Maps the same external and internal port; an empty remote host means any sender, and a
        // lease duration of zero asks for a mapping with no expiry.
        soap("AddPortMapping", listOf(
            "NewRemoteHost" to "", "NewExternalPort" to "$port", "NewProtocol" to "TCP",
            "NewInternalPort" to "$port", "NewInternalClient" to lanIp, "NewEnabled" to "1",
            "NewPortMappingDescription" to "Fireout Client server", "NewLeaseDuration" to "0",
        ))
    }

    override fun close(port: Int) {
        runCatching {
            soap("DeletePortMapping", listOf("NewRemoteHost" to "", "NewExternalPort" to "$port", "NewProtocol" to "TCP"))
        }
    }

    private fun soap(action: String, args: List<Pair<String, String>>): Document {
        val body = "<?xml version=\"1.0\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$serviceType\">" +
            args.joinToString("") { (k, v) -> "<$k>$v</$k>" } +
            "</u:$action></s:Body></s:Envelope>"
        // Each call opens a fresh connection, and the three-second timeouts bound both connecting
        // and waiting for the answer.
        val c = URI(controlUrl).toURL().openConnection() as HttpURLConnection
        c.connectTimeout = TIMEOUT_MS; c.readTimeout = TIMEOUT_MS
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        // UPnP control expects the SOAPAction header to hold the quoted service type and action
        // joined by #.
        c.setRequestProperty("SOAPAction", "\"$serviceType#$action\"")
        c.outputStream.use { it.write(body.toByteArray()) }
        // A SOAP fault arrives with a non-200 status; when its body can be read, its
        // errorDescription becomes the exception message.
        if (c.responseCode != 200) {
            val reason = runCatching { c.errorStream?.use { text(parse(it.readBytes()), "errorDescription") } }.getOrNull()
            throw IOException(reason ?: "The router answered ${c.responseCode}")
        }
        return c.inputStream.use { parse(it.readBytes()) }
    }

    companion object {
        private const val TIMEOUT_MS = 3000
        private const val SSDP_PORT = 1900

        /** Asks the network for a gateway device; null when none answers within the timeout. */
        fun discover(): UpnpRouter? {
            // MX 2 lets devices delay their answer by up to two seconds, which fits inside the
            // three-second receive timeout.
            val search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n"
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                val bytes = search.toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("239.255.255.250"), SSDP_PORT))
                val buf = ByteArray(2048)
                // Each receive restarts the three-second timeout, so replies that keep coming from
                // unusable devices keep the loop going; a silent gap of three seconds returns
                // null.
                while (true) {
                    val packet = DatagramPacket(buf, buf.size)
                    try { socket.receive(packet) } catch (e: SocketTimeoutException) { return null }
                    val location = String(packet.data, 0, packet.length).lines()
                        .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim() ?: continue
                    // A device whose description can't be fetched, or that lacks a WAN service, is
                    // skipped instead of ending the search.
                    runCatching { fromDescription(location) }.getOrNull()?.let { return it }
                }
            }
        }

        private fun fromDescription(location: String): UpnpRouter? {
            val c = URI(location).toURL().openConnection() as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS; c.readTimeout = TIMEOUT_MS
            val doc = c.inputStream.use { parse(it.readBytes()) }
            // Relative control URLs resolve against URLBase when the description gives one, and
            // otherwise against the description's own location.
            val base = text(doc, "URLBase")?.takeIf { it.isNotBlank() } ?: location
            // getElementsByTagName searches the whole tree, so services of nested devices count
            // too, and the first WAN IP or PPP connection service wins.
            val services = doc.getElementsByTagName("service")
            for (i in 0 until services.length) {
                val service = services.item(i) as Element
                val type = text(service, "serviceType") ?: continue
                if ("WANIPConnection" !in type && "WANPPPConnection" !in type) continue
                val control = text(service, "controlURL") ?: continue
                return UpnpRouter(URI(base).resolve(control).toString(), type)
            }
            return null
        }

        private fun parse(bytes: ByteArray): Document {
            val factory = DocumentBuilderFactory.newInstance()
            // Any document that has a DOCTYPE declaration fails to parse, so entity definitions in
            // a device's answer are never processed. The factory isn't namespace-aware, so tag
            // names are matched as written, prefix included.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            return factory.newDocumentBuilder().parse(bytes.inputStream())
        }

        /**
         * Gives the trimmed text of the first element with this tag anywhere below the node, or
         * null when there is none; node types other than Document and Element also give null.
         */
        private fun text(node: Any, tag: String): String? {
            val list = when (node) {
                is Document -> node.getElementsByTagName(tag)
                is Element -> node.getElementsByTagName(tag)
                else -> return null
            }
            return if (list.length > 0) list.item(0).textContent.trim() else null
        }
    }
}
