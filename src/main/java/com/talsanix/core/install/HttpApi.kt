/*
 * Declares blocking text requests to web APIs that return the body and throw on non-2xx answers.
 */
package com.talsanix.core.install

/** Text calls to web APIs (JSON in and out). Blocking; a non-2xx answer throws [HttpStatusException]. */
interface HttpApi {
    fun get(url: String, headers: Map<String, String> = emptyMap()): String
    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): String
}
