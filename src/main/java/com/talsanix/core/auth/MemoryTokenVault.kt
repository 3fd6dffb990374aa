/*
 * Keeps refresh tokens in a concurrent map, so several threads can use it without locking, and
 * nothing survives a restart.
 */
package com.talsanix.core.auth

import java.util.concurrent.ConcurrentHashMap

/** A [TokenVault] that lasts until the launcher closes. */
class MemoryTokenVault : TokenVault {
    private val tokens = ConcurrentHashMap<String, String>()

    override fun read(accountId: String): String? = tokens[accountId]
    override fun write(accountId: String, token: String) { tokens[accountId] = token }
    override fun remove(accountId: String) { tokens.remove(accountId) }
}
