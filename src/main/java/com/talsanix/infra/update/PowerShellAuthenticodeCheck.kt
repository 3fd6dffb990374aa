/*
 * On Windows, runs PowerShell once per file and treats anything but exit code 0 with exact output
 * Valid as a failure. That includes a start error, a timeout, or a status such as NotSigned.
 */
package com.talsanix.infra.update

import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.service.AuthenticodeCheck
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Windows' Authenticode check through PowerShell: a file passes only when its signature status is
 * `Valid`. Other systems have no Authenticode; there the signed manifest's SHA-256 is the check, and
 * this passes.
 */
class PowerShellAuthenticodeCheck : AuthenticodeCheck {
    override fun check(file: Path): Boolean {
        if (!HostPlatform.current.isWindows) return true
        // The path goes into a single-quoted PowerShell literal with each ' doubled, so a path
        // like `C:\it's\a.exe` stays one literal argument.
        val literal = "'" + file.toAbsolutePath().toString().replace("'", "''") + "'"
        return runCatching {
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "(Get-AuthenticodeSignature -LiteralPath $literal).Status",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // If waitFor returns false after TIMEOUT_S, the && short-circuits, so exitValue isn't
            // called on a process that is still running.
            process.waitFor(TIMEOUT_S, TimeUnit.SECONDS) && process.exitValue() == 0 && output.trim() == "Valid"
        }.getOrDefault(false)
    }

    private companion object {
        const val TIMEOUT_S = 60L
    }
}
