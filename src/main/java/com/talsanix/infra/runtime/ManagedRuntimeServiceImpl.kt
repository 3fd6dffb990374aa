/*
 * Provides a Java of the given major version under root and returns its executable. install maps
 * the host OS and os.arch to the API's names, downloads the asset listing and then the archive
 * into a temp folder under root, checks the SHA-256, unpacks, and moves the result to
 * `temurin-<major>`; javaIn locates the executable in either layout.
 */
package com.talsanix.infra.runtime

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.string
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.service.ManagedRuntimeService
import com.talsanix.core.update.Sha256
import com.talsanix.core.vanilla.ChecksumMismatchException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * Eclipse Temurin JREs from the Adoptium API, unpacked to `<root>/temurin-<major>`: the launcher's
 * own Java for computers Mojang's runtimes don't cover.
 */
class ManagedRuntimeServiceImpl(private val downloader: Downloader) : ManagedRuntimeService {
    override fun install(major: Int, root: Path): Path {
        val dir = root.resolve("temurin-$major")
        // An existing install returns at once, without network access.
        javaIn(dir)?.let { return it }
        val os = when (HostPlatform.current) {
            HostPlatform.WINDOWS -> "windows"
            HostPlatform.MAC -> "mac"
            HostPlatform.LINUX -> "linux"
        }
        // Any arch not listed, such as amd64 or x86_64, falls back to x64.
        val arch = when (System.getProperty("os.arch")) {
            "aarch64", "arm64" -> "aarch64"
            "x86", "i386", "i486", "i586", "i686" -> "x32"
            else -> "x64"
        }
        Files.createDirectories(root)
        // The temp folder lives under root, so the final move stays within one file system; the
        // finally block deletes it on success and on failure.
        val work = Files.createTempDirectory(root, "temurin-")
        try {
            val listing = work.resolve("assets.json")
            downloader.download("$API/v3/assets/latest/$major/hotspot?os=$os&architecture=$arch&image_type=jre&vendor=eclipse", listing)
            // The listing is a JSON array; only the first entry's binary.package is used, which
            // supplies name, link and checksum.
            val pkg = (Json.parseToJsonElement(Files.readString(listing)).jsonArray.firstOrNull() as? JsonObject)
                ?.obj("binary")?.obj("package") ?: throw IOException("No Java $major is offered for $os $arch")
            val name = pkg.string("name")!!
            val archive = work.resolve(name)
            downloader.download(pkg.string("link")!!, archive)
            val sha256 = Sha256.of(archive)
            if (!sha256.equals(pkg.string("checksum"), true)) throw ChecksumMismatchException("$name: SHA-256 $sha256, expected ${pkg.string("checksum")}")
            val unpacked = Files.createDirectories(work.resolve("unpacked"))
            if (name.endsWith(".zip")) unzip(archive, unpacked) else untar(archive, unpacked)
            // When the archive unpacks to exactly one entry, that entry is moved; otherwise the
            // unpacked folder itself becomes `temurin-<major>`.
            val top = Files.list(unpacked).use { it.toList() }.singleOrNull() ?: unpacked
            Files.move(top, dir)
        } finally {
            work.toFile().deleteRecursively()
        }
        return javaIn(dir) ?: throw IOException("The Java $major download holds no Java")
    }

    private fun javaIn(dir: Path): Path? =
        listOf("bin/javaw.exe", "bin/java", "Contents/Home/bin/java").map(dir::resolve).firstOrNull { Files.isRegularFile(it) }

    private fun unzip(archive: Path, target: Path) {
        ZipInputStream(Files.newInputStream(archive)).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                val file = target.resolve(entry.name).normalize()
                // Rejects entries such as `../x` whose normalized path would leave target.
                require(file.startsWith(target)) { "Invalid archive entry: ${entry.name}" }
                Files.createDirectories(file.parent)
                Files.copy(zip, file)
            }
        }
    }

    private fun untar(archive: Path, target: Path) {
        // Non-zip archives go to the system tar; its output is read fully before waitFor, and that
        // text becomes the error message on a nonzero exit.
        val tar = ProcessBuilder("tar", "-xzf", archive.toString(), "-C", target.toString()).redirectErrorStream(true).start()
        val output = tar.inputStream.bufferedReader().readText()
        if (tar.waitFor() != 0) throw IOException("Couldn't unpack ${archive.fileName}: $output")
    }

    private companion object {
        const val API = "https://api.adoptium.net"
    }
}
