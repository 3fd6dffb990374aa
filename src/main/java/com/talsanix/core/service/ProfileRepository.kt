/*
 * Loads and saves the whole profile state at once.
 */
package com.talsanix.core.service

/** Where the profiles live. */
interface ProfileRepository {
    fun load(): ProfileState
    fun save(state: ProfileState)
}
