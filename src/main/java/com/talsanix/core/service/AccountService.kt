/*
 * Changes accounts in read-modify-write cycles over the repository: each change loads the full
 * AccountState, builds a new one and saves it whole. The changing methods are synchronized on this
 * instance, so they don't interleave with each other here. The skin, cape and sign-in setters all
 * run through edit().
 */
package com.talsanix.core.service

import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import com.talsanix.core.update.Sha256
import java.nio.file.Path
import java.util.UUID

/** The launcher's accounts and which one is active. Every call reads the repository afresh. */
class AccountService(private val repo: AccountRepository) {

    fun state(): AccountState = repo.load()

    /** Adds an offline account; it is not made active. */
    @Synchronized
    fun create(username: String): LocalAccount {
        // A fresh random UUID becomes the id; usernames aren't compared, so two accounts may share
        // one.
        val account = LocalAccount(id = UUID.randomUUID().toString(), username = username)
        val state = repo.load()
        repo.save(state.copy(accounts = state.accounts + account))
        return account
    }

    @Synchronized
    fun setActive(id: String) {
        // Stores the id as given, without looking it up among the accounts.
        repo.save(repo.load().copy(activeAccountId = id))
    }

    /** Removes the account; when it was active, none is active afterwards. */
    @Synchronized
    fun delete(id: String) {
        val state = repo.load()
        // Deleting the active "a" from [a, b] leaves [b] with no active account; deleting "b"
        // instead keeps "a" active.
        repo.save(
            AccountState(
                activeAccountId = state.activeAccountId.takeUnless { it == id },
                accounts = state.accounts.filterNot { it.id == id },
            ),
        )
    }

    /**
     * The path and hash are stored as given; nothing here reads the file.
     */
    fun setCustomSkin(id: String, path: String, sha256: String, model: SkinModel) =
        edit(id) { it.copy(skinFilePath = path, skinHash = sha256, skinModel = model) }

    fun setCustomCape(id: String, path: String, sha256: String) =
        edit(id) { it.copy(capeFilePath = path, capeHash = sha256) }

    /**
     * Clears path and hash but keeps the skin model.
     */
    fun resetSkin(id: String) = edit(id) { it.copy(skinFilePath = null, skinHash = null) }

    fun resetCape(id: String) = edit(id) { it.copy(capeFilePath = null, capeHash = null) }

    fun setSkinModel(id: String, model: SkinModel) = edit(id) { it.copy(skinModel = model) }

    fun setNeedsSignIn(id: String, needsSignIn: Boolean) = edit(id) { it.copy(needsSignIn = needsSignIn) }

    /**
     * Records a Microsoft sign-in: the account with this [minecraftUuid] is updated, or a new one is
     * added, with the profile's name, skin and cape. It no longer needs a sign-in and becomes active.
     */
    @Synchronized
    fun upsertMicrosoft(minecraftUuid: String, name: String, skinPath: String?, slim: Boolean, capePath: String?): LocalAccount {
        val state = repo.load()
        // Only Microsoft accounts with the same Minecraft UUID match, so an offline account with
        // that name stays separate.
        val existing = state.accounts.firstOrNull { it.isMicrosoft && it.minecraftUuid == minecraftUuid }
        // A match keeps its launcher id, so an active id pointing at it stays valid, and a new
        // account gets a random id. A skin or cape whose hash can't be computed is stored with a
        // null hash, and a null path clears both.
        val account = (existing ?: LocalAccount(UUID.randomUUID().toString(), name, isMicrosoft = true, minecraftUuid = minecraftUuid))
            .copy(
                username = name,
                skinFilePath = skinPath,
                skinHash = skinPath?.let { runCatching { Sha256.of(Path.of(it)) }.getOrNull() },
                skinModel = if (slim) SkinModel.ALEX else SkinModel.STEVE,
                capeFilePath = capePath,
                capeHash = capePath?.let { runCatching { Sha256.of(Path.of(it)) }.getOrNull() },
                needsSignIn = false,
            )
        // Replaces the match in place, keeping the list order.
        val accounts = if (existing == null) state.accounts + account
        else state.accounts.map { if (it.id == account.id) account else it }
        // The signed-in account always becomes active, replacing the previous one.
        repo.save(AccountState(activeAccountId = account.id, accounts = accounts))
        return account
    }

    /**
     * Accounts with another id pass through unchanged, so an unknown id saves the same list again.
     */
    @Synchronized
    private fun edit(id: String, transform: (LocalAccount) -> LocalAccount) {
        val state = repo.load()
        repo.save(state.copy(accounts = state.accounts.map { if (it.id == id) transform(it) else it }))
    }
}
