/*
 * Stores each account's token in one JSON file on Windows, encrypted with DPAPI for the current
 * user. Every operation loads the whole map, changes it and saves it, and the synchronized methods
 * keep these load-modify-save cycles apart within one instance. Saving writes a temp file and
 * moves it over the target.
 */
package com.talsanix.infra.auth

import com.sun.jna.platform.win32.Crypt32Util
import com.talsanix.core.auth.TokenVault
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64

/**
 * Windows: each token is encrypted with DPAPI for the current user and kept in [file] as
 * `{accountId: base64}`, rewritten atomically.
 */
class DpapiTokenVault(private val file: Path) : TokenVault {

    /** A token this user can't decrypt (another user's or machine's file) reads as none. */
    @Synchronized
    override fun read(accountId: String): String? = load()[accountId]?.let { stored ->
        runCatching { String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(stored)), Charsets.UTF_8) }
            .getOrNull()
    }

    /**
     * Locks this instance, so two writes cannot load the same map and lose each other's entries.
     */
    @Synchronized
    override fun write(accountId: String, token: String) {
        // cryptProtectData ties the ciphertext to the current Windows user, and it is stored
        // base64-encoded.
        val sealed = Crypt32Util.cryptProtectData(token.toByteArray(Charsets.UTF_8))
        save(load() + (accountId to Base64.getEncoder().encodeToString(sealed)))
    }

    @Synchronized
    override fun remove(accountId: String) {
        val tokens = load()
        // The file is rewritten only when the account was present.
        if (accountId in tokens) save(tokens - accountId)
    }

    /**
     * A missing file reads as an empty map.
     */
    private fun load(): Map<String, String> =
        if (Files.exists(file)) Json.decodeFromString(Files.readString(file)) else emptyMap()

    private fun save(tokens: Map<String, String>) {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, Json.encodeToString(tokens))
        // ATOMIC_MOVE replaces the file in one step; there is no fallback, so where an atomic move
        // is unsupported the save throws.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
