/*
 * Holds one HTTP answer; ok counts every 2xx status, such as 204, as success.
 */
package com.talsanix.core.auth

/** A status and text body from [AuthHttp]. */
data class AuthResponse(val status: Int, val body: String) {
    val ok: Boolean get() = status in 200..299
}
