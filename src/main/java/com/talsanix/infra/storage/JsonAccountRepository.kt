/*
 * Loads and saves the account state through JsonStore; a missing file gives a default
 * AccountState, and a malformed one makes load throw.
 */
package com.talsanix.infra.storage

import com.talsanix.core.service.AccountRepository
import com.talsanix.core.service.AccountState
import java.nio.file.Path

/** accounts.json: `{"activeAccountId": …, "accounts": [ … ]}`; a missing file is no accounts. */
class JsonAccountRepository(private val file: Path) : AccountRepository {
    override fun load(): AccountState = JsonStore.read(file, AccountState.serializer()) ?: AccountState()
    override fun save(state: AccountState) = JsonStore.write(file, AccountState.serializer(), state)
}
