package com.talsanix.app

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

/**
 * Channel to the single running launcher instance. A second instance pokes a
 * focus request at the running one over loopback.
 */
internal class SingleInstanceChannel(private val portFile: Path) : AutoCloseable {
    private var server: ServerSocket? = null

    /**
     * Instance side: binds an ephemeral loopback port, publishes it in the port
     * file, and calls [onFocusRequested] (on a background thread) whenever another
     * instance knocks.
     */
    fun listen(onFocusRequested: () -> Unit) {
        // Port 0 lets the OS pick a free port, and binding to loopback keeps other hosts from
        // knocking.
        val socket = ServerSocket(0, BACKLOG, InetAddress.getLoopbackAddress())
        server = socket
        Files.createDirectories(portFile.parent)
        Files.writeString(portFile, socket.localPort.toString())
        Thread {
            while (!socket.isClosed) {
                // accept() throws once close() shuts the socket, which ends the loop.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use {
                    // Bounds how long a silent client can hold up the single listener thread, here
                    // 2 seconds.
                    it.soTimeout = READ_TIMEOUT_MS
                    // Reads exactly the five bytes of "focus", so the trailing newline from
                    // requestFocus is never read.
                    val message = runCatching { String(it.getInputStream().readNBytes(FOCUS.length)) }.getOrNull()
                    if (message == FOCUS) {
                        onFocusRequested()
                    }
                }
            }
        }.apply {
            // Daemon, so this thread does not keep the JVM alive after the window closes.
            isDaemon = true
            name = "single-instance-listener"
            start()
        }
    }

    override fun close() {
        runCatching { server?.close() }
        runCatching { Files.deleteIfExists(portFile) }
    }

    companion object {
        private const val FOCUS = "focus"
        private const val BACKLOG = 4
        private const val READ_TIMEOUT_MS = 2000
        private const val CONNECT_TIMEOUT_MS = 1000

        /** Second-instance side: ask the running launcher to focus itself. Returns whether one answered. */
        fun requestFocus(portFile: Path): Boolean = runCatching {
            // A missing or non-numeric file, or a stale port with no listener, makes this return
            // false.
            val port = Files.readString(portFile).trim().toInt()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS)
                socket.getOutputStream().write("$FOCUS\n".toByteArray())
            }
        }.isSuccess
    }
}
