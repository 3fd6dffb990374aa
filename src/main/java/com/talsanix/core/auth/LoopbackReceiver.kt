/*
 * Receives the browser's OAuth redirect on a local HTTP server and hands its query parameters to
 * the thread waiting in await. The server starts as soon as the object is built, on a port the
 * system picks. redirectUri carries that port, so it is read after construction for the authorize
 * URL. handle completes a single future with the first request that has a code or an error. await
 * then checks the error and the state before returning the code, and close fails the future so
 * that a blocked await ends.
 */
package com.talsanix.core.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * The redirect target of a browser sign-in: a one-shot HTTP listener on the loopback interface, on a
 * free port. [close] stops it and makes a waiting [await] throw [AuthException.Cancelled].
 */
class LoopbackReceiver : AutoCloseable {
    /**
     * A CompletableFuture completes once, so later complete calls from repeat requests, or close
     * after a success, change nothing.
     */
    private val answer = CompletableFuture<Map<String, String>>()
    /** Listens where "localhost" (the redirect host) leads, as long as that is a loopback address. */
    private val server = HttpServer.create(InetSocketAddress(localhost(), 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    val redirectUri: String = "http://localhost:${server.address.port}"

    /** Waits for the browser to come back and returns the authorization code. */
    fun await(state: String): String {
        val params = try {
            answer.get()
        } catch (e: ExecutionException) {
            // Unwrapping the cause lets close's Cancelled reach the caller itself rather than
            // inside an ExecutionException.
            throw e.cause ?: e
        }
        val error = params["error"]
        when {
            error == "access_denied" -> throw AuthException.Cancelled()
            error != null -> throw AuthException.Refused(
                "Microsoft sign-in failed: ${params["error_description"] ?: error}",
            )
            // A state different from the one sent in the authorize URL means the answer belongs to
            // some other sign-in.
            params["state"] != state -> throw AuthException.Refused("The sign-in answer didn't match this sign-in. Try again.")
        }
        // No error was sent, and handle only completes on requests with a code or an error, so the
        // code is present here.
        return params.getValue("code")
    }

    override fun close() {
        answer.completeExceptionally(AuthException.Cancelled())
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val params = parseQuery(it.requestURI.rawQuery)
            // Requests with neither, such as a stray /favicon.ico, get a 404 and leave the future
            // open for the real redirect.
            if ("code" !in params && "error" !in params) {
                it.sendResponseHeaders(404, -1)
                return
            }
            val page = "<!doctype html><meta charset=utf-8><title>Fireout Client</title>" +
                "<p style=\"font-family:sans-serif\">You can close this tab and go back to Fireout Client.</p>"
            val bytes = page.toByteArray()
            it.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
            answer.complete(params)
        }
    }

    private fun localhost(): InetAddress =
        runCatching { InetAddress.getByName("localhost") }.getOrNull()?.takeIf { it.isLoopbackAddress }
            ?: InetAddress.getLoopbackAddress()

    private fun parseQuery(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            // For example, "a=b%20c&d" gives a → "b c" and d → an empty value; with a repeated
            // key, associate keeps the last value.
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
}
