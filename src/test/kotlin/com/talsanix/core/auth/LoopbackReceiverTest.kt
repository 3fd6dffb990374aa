/*
 * Runs LoopbackReceiver's local HTTP redirect endpoint with an HttpClient standing in for the
 * browser. Each receiver is closed by use before the next is opened. It checks that await returns
 * the code only when the state matches, and otherwise throws Refused or Cancelled.
 */
package com.talsanix.core.auth

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LoopbackReceiverTest {
    private val browser = HttpClient.newHttpClient()

    private fun visit(uri: String): HttpResponse<String> =
        browser.send(HttpRequest.newBuilder(URI(uri)).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `await returns the code only for the same state and reports refusals`() {
        LoopbackReceiver().use { receiver ->
            assertTrue(receiver.redirectUri.startsWith("http://localhost:"))
            // A request without a code, such as a favicon fetch, gets 404 and doesn't end the
            // wait.
            assertEquals(404, visit("${receiver.redirectUri}/favicon.ico").statusCode())
            // %2B is URL-decoded to + before await hands the code back.
            val page = visit("${receiver.redirectUri}?code=abc%2B1&state=s1")
            assertEquals(200, page.statusCode())
            assertTrue("close this tab" in page.body())
            assertEquals("abc+1", receiver.await("s1"))
        }
        LoopbackReceiver().use { receiver ->
            visit("${receiver.redirectUri}?code=abc&state=forged")
            // A state other than the awaited one is refused even though a code is present.
            assertFailsWith<AuthException.Refused> { receiver.await("s1") }
        }
        LoopbackReceiver().use { receiver ->
            visit("${receiver.redirectUri}?error=access_denied&state=s1")
            // An error parameter arriving with the right state ends the wait as Cancelled.
            assertFailsWith<AuthException.Cancelled> { receiver.await("s1") }
        }
    }
}
