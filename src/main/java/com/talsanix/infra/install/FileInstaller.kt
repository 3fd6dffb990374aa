/*
 * Places one manifest component as `<id>-<version>.jar` in dir, reusing the file when both the
 * repository record and the bytes on disk match the expected SHA-256. Otherwise it downloads to a
 * `.part` sibling, checks size and hash, moves the file into place and only then records it, so a
 * record always follows a verified file.
 */
package com.talsanix.infra.install

import com.talsanix.core.install.Downloader
import com.talsanix.core.service.BundleInstaller
import com.talsanix.core.service.ClientComponent
import com.talsanix.core.update.Sha256
import com.talsanix.core.vanilla.ChecksumMismatchException
import com.talsanix.infra.storage.InstalledComponent
import com.talsanix.infra.storage.JsonInstallationRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Installs manifest components: SHA-256 checked, recorded in [repository], skipped when recorded and intact. */
class FileInstaller(
    private val downloader: Downloader,
    private val repository: JsonInstallationRepository,
) : BundleInstaller {
    override fun install(component: ClientComponent, url: String, dir: Path): Path {
        val file = dir.resolve("${component.id}-${component.version}.jar")
        val recorded = repository.find(component.id, component.version)
        // Reuse needs a record for this id and version, the same hash with case ignored, this path
        // among its files, and a matching hash of the file itself; the last catches a jar altered
        // after install.
        if (recorded != null && recorded.sha256.equals(component.sha256, true) && file.toString() in recorded.files &&
            Files.isRegularFile(file) && Sha256.of(file).equals(component.sha256, true)
        ) {
            return file
        }
        val part = file.resolveSibling(file.fileName.toString() + ".part")
        try {
            downloader.download(url, part)
            // A negative size means the size is unknown, so only the hash is checked.
            if (component.size >= 0 && Files.size(part) != component.size) {
                throw ChecksumMismatchException("${file.fileName}: size ${Files.size(part)}, expected ${component.size}")
            }
            val sha256 = Sha256.of(part)
            if (!sha256.equals(component.sha256, true)) {
                throw ChecksumMismatchException("${file.fileName}: SHA-256 $sha256, expected ${component.sha256}")
            }
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(part)
        }
        repository.record(InstalledComponent(component.id, component.version, component.sha256.lowercase(), listOf(file.toString())))
        return file
    }
}
