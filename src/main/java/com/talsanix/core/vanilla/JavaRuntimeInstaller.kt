/*
 * Installs Mojang Java runtime components in two phases: pendingFiles lists the files still to
 * download, the caller fetches them, and ready then creates folders and links, sets executable
 * bits and returns the Java binary. Both phases read the component's file list through files(),
 * which keeps the manifest beside the components as <component>.manifest.json. pendingFiles always
 * refreshes that manifest from the all.json index, while ready reuses the stored copy, so
 * pendingFiles and the download must run before ready. platformKeys maps the host OS and CPU to
 * index keys, best first, with fallbacks.
 */
package com.talsanix.core.vanilla

import com.talsanix.core.install.Downloader
import com.talsanix.core.launch.array
import com.talsanix.core.launch.long
import com.talsanix.core.launch.obj
import com.talsanix.core.launch.readJsonObject
import com.talsanix.core.launch.string
import com.talsanix.core.platform.HostPlatform
import com.talsanix.core.update.Sha1
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Mojang's Java runtimes (components such as `java-runtime-delta`) under [root]/<component>: the
 * files still to fetch, then [ready] finishes the install and names the Java to start.
 */
class JavaRuntimeInstaller(
    private val root: Path,
    private val downloader: Downloader,
    private val log: (String) -> Unit = {},
) {
    /** The files of [component] that are missing or of the wrong size. Throws [RuntimeUnavailableException] when Mojang has none for this computer. */
    fun pendingFiles(component: String): List<FileTask> {
        // refresh = true, so the task list comes from the current manifest and leaves a fresh copy
        // stored for ready.
        val dir = root.resolve(component)
        return files(component, refresh = true).mapNotNull { (path, entry) ->
            val raw = entry.obj("downloads")?.obj("raw")
            // Only plain files with a raw download are fetched; directories, links and executable
            // bits are left to ready.
            if (entry.string("type") != "file" || raw == null) return@mapNotNull null
            val target = dir.resolve(path)
            // A missing size becomes -1, which no real file matches, so such an entry is always
            // queued.
            val size = raw.long("size") ?: -1
            // Presence is judged by size alone; the SHA-1 goes into the task for the download
            // step.
            if (Files.isRegularFile(target) && Files.size(target) == size) null
            else FileTask(raw.string("url")!!, target, raw.string("sha1"), size)
        }
    }

    /** Creates [component]'s folders and links, marks its executables and returns its Java. */
    fun ready(component: String): Path {
        val dir = root.resolve(component)
        // refresh = false reuses the manifest pendingFiles stored, so ready works offline after
        // the download.
        files(component, refresh = false).forEach { (path, entry) ->
            val target = dir.resolve(path)
            when (entry.string("type")) {
                "directory" -> Files.createDirectories(target)
                "link" -> if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target.parent)
                    // A failed link is only logged, so the install goes on and only the final
                    // check can stop it.
                    runCatching { Files.createSymbolicLink(target, Path.of(entry.string("target")!!)) }
                        .onFailure { log("Couldn't link $path: ${it.message}") }
                }
                "file" -> if ((entry["executable"] as? JsonPrimitive)?.content == "true") target.toFile().setExecutable(true)
            }
        }
        // Each platform keeps its launcher in a different place; on Windows it is javaw.exe, which
        // starts without a console window.
        val java = dir.resolve(
            when (HostPlatform.current) {
                HostPlatform.WINDOWS -> "bin/javaw.exe"
                HostPlatform.MAC -> "jre.bundle/Contents/Home/bin/java"
                HostPlatform.LINUX -> "bin/java"
            },
        )
        if (!Files.isRegularFile(java)) throw IOException("The $component Java runtime is incomplete ($java is missing)")
        return java
    }

    /** The `files` of [component]'s manifest, fetched when [refresh] or not yet stored. */
    private fun files(component: String, refresh: Boolean): Map<String, JsonObject> {
        val stored = root.resolve("$component.manifest.json")
        if (refresh || !Files.isRegularFile(stored)) {
            val index = fetched(ALL_JSON, root.resolve("all.json"))
            // The first key whose list for the component is non-empty wins; on an ARM Mac,
            // mac-os-arm64 is tried before mac-os.
            val platform = platformKeys().firstOrNull { index.obj(it)?.array(component)?.isEmpty() == false }
                ?: throw RuntimeUnavailableException("Mojang offers no $component Java for this computer (${platformKeys().first()})")
            val manifest = (index.obj(platform)!!.array(component)!!.first() as JsonObject).obj("manifest")!!
            val sha1 = manifest.string("sha1")
            // The manifest is downloaded again only when it is missing or its SHA-1 differs,
            // compared ignoring case; a null sha1 never matches, so it is always fetched.
            if (!Files.isRegularFile(stored) || !Sha1.of(stored).equals(sha1, true)) {
                log("Fetching the $component Java runtime list for $platform")
                downloader.download(manifest.string("url")!!, stored)
            }
        }
        return readJsonObject(stored).obj("files")!!.mapValues { it.value.jsonObject }
    }

    /** [url] stored at [file]; the stored copy stands in when the web can't be reached. */
    private fun fetched(url: String, file: Path): JsonObject {
        // A download failure is rethrown only when there is no earlier copy; otherwise the stale
        // index is read.
        runCatching { downloader.download(url, file) }.onFailure { if (!Files.isRegularFile(file)) throw it }
        return readJsonObject(file)
    }

    companion object {
        private const val ALL_JSON =
            "https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json"

        /** The index keys that fit this computer, best first. */
        fun platformKeys(
            platform: HostPlatform = HostPlatform.current,
            arch: String = System.getProperty("os.arch"),
        ): List<String> {
            // Both "aarch64" and "arm64" count as ARM; on Linux aarch64 this gives linux-arm64,
            // then linux.
            val arm = arch == "aarch64" || arch == "arm64"
            val x86 = arch in setOf("x86", "i386", "i486", "i586", "i686")
            return when (platform) {
                HostPlatform.WINDOWS -> if (arm) listOf("windows-arm64", "windows-x64") else if (x86) listOf("windows-x86") else listOf("windows-x64")
                HostPlatform.MAC -> if (arm) listOf("mac-os-arm64", "mac-os") else listOf("mac-os")
                HostPlatform.LINUX -> if (arm) listOf("linux-arm64", "linux") else if (x86) listOf("linux-i386") else listOf("linux")
            }
        }
    }
}
