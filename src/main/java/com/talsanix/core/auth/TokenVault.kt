/*
 * Stores one refresh token per account id; read gives null when none is kept.
 */
package com.talsanix.core.auth

/** Keeps each account's Microsoft refresh token, keyed by the launcher's account id. */
interface TokenVault {
    fun read(accountId: String): String?
    fun write(accountId: String, token: String)
    fun remove(accountId: String)
}
