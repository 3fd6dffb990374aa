/*
 * Abstracts loading and saving the whole AccountState at once; there are no partial updates.
 */
package com.talsanix.core.service

/** Where the accounts live. Read on every call: two repositories may share one file. */
interface AccountRepository {
    fun load(): AccountState
    fun save(state: AccountState)
}
