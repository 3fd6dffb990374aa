/*
 * Abstracts a router that can forward ports. find tries UPnP discovery first and falls back to the
 * NAT-PMP lookup only when UPnP throws or finds nothing; a failure of both gives null.
 */
package com.talsanix.core.hosting.net

/** A home router that opens a port on request: UPnP-IGD or NAT-PMP. */
interface Router {
    /** "UPnP" or "NAT-PMP". */
    val method: String

    /** The router's internet-side address, or null when it won't say. */
    fun externalIp(): String?

    /** Forwards TCP [port] on the router to [lanIp]:[port]; throws when the router refuses. */
    fun open(port: Int, lanIp: String)

    /** Removes the forward of [port]; quiet on failure. */
    fun close(port: Int)

    companion object {
        /** The router of this network, or null when none answers (a few seconds at most). */
        fun find(): Router? =
            runCatching { UpnpRouter.discover() }.getOrNull() ?: runCatching { NatPmpRouter.discover() }.getOrNull()
    }
}
