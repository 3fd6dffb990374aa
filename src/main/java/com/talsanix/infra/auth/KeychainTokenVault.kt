/*
 * Stores tokens in the macOS login keychain by running /usr/bin/security, with one generic
 * password per account under a fixed service name. Each call starts a process and reads its exit
 * code and output.
 */
package com.talsanix.infra.auth

import com.talsanix.core.auth.TokenVault
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** macOS: tokens live in the user's login keychain, through the `security` tool. */
class KeychainTokenVault : TokenVault {
    /**
     * The constructor fails when the tool is absent, before any call is made.
     */
    init {
        if (!Files.isExecutable(Path.of(SECURITY))) throw IOException("$SECURITY not found")
    }

    /** Null when the keychain has no entry for the account. */
    override fun read(accountId: String): String? {
        // -w prints only the password, followed by a newline that is trimmed.
        val (code, out) = security("find-generic-password", "-s", SERVICE, "-a", accountId, "-w")
        return if (code == 0) out.trimEnd('\n') else null
    }

    override fun write(accountId: String, token: String) {
        // -U updates an existing entry for the account instead of failing.
        val (code, _) = security("add-generic-password", "-U", "-s", SERVICE, "-a", accountId, "-w", token)
        if (code != 0) throw IOException("The keychain refused to keep the sign-in (security exit $code)")
    }

    override fun remove(accountId: String) {
        // The exit code is ignored, so removing an account with no entry does nothing.
        security("delete-generic-password", "-s", SERVICE, "-a", accountId)
    }

    private fun security(vararg args: String): Pair<Int, String> {
        // stderr is discarded and stdout is read to the end before waiting, so the process cannot
        // block on a full pipe.
        val process = ProcessBuilder(SECURITY, *args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().use { it.readText() }
        return process.waitFor() to out
    }

    private companion object {
        const val SECURITY = "/usr/bin/security"
        const val SERVICE = "Fireout Client"
    }
}
