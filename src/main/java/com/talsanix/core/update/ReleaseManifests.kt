/*
 * Reads the signed update manifest and picks one channel's release. It builds the key used to look
 * up this computer's asset and orders version strings to decide when an update is needed.
 */
package com.talsanix.core.update

import com.talsanix.core.platform.HostPlatform
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The launcher's update manifest: `{"channels":{"stable":{"version","mandatory","minimumVersion","notes",
 * "assets":{"windows-x64":{"url","size","sha256"},…}}}}`, signed in `<manifest url>.sig`.
 */
object ReleaseManifests {

    @Serializable
    private data class Document(val channels: Map<String, ReleaseManifest> = emptyMap())

    private val json = Json { ignoreUnknownKeys = true }

    /** The manifest address for the build's update address: "" when none, a .json as it is, else `<url>/manifest.json`. */
    fun manifestUrlFor(updateMetadataUrl: String): String {
        val url = updateMetadataUrl.trim()
        return when {
            url.isEmpty() -> ""
            url.substringBefore('?').endsWith(".json") -> url
            else -> url.trimEnd('/') + "/manifest.json"
        }
    }

    /** The [channel]'s release in the manifest [bytes]. */
    fun parse(bytes: ByteArray, channel: String): ReleaseManifest =
        json.decodeFromString(Document.serializer(), bytes.decodeToString()).channels[channel]
            ?: throw IllegalArgumentException("The update manifest has no \"$channel\" channel")

    /** This computer's asset key: windows-x64, macos-aarch64, linux-x64 and so on. */
    fun platformKey(platform: HostPlatform = HostPlatform.current, arch: String = System.getProperty("os.arch").orEmpty()): String {
        val os = when (platform) {
            HostPlatform.WINDOWS -> "windows"
            HostPlatform.MAC -> "macos"
            HostPlatform.LINUX -> "linux"
        }
        // Architectures not listed pass through in lower case, for example "ppc64le" gives
        // "linux-ppc64le".
        val cpu = when (arch.lowercase()) {
            "amd64", "x86_64", "x64" -> "x64"
            "aarch64", "arm64" -> "aarch64"
            else -> arch.lowercase()
        }
        return "$os-$cpu"
    }

    /**
     * Compares dotted versions by number ("0.1.10" > "0.1.9"); a pre-release ("0.2.0-beta") comes
     * before its release.
     */
    fun compareVersions(a: String, b: String): Int {
        // A leading "v" and anything after the first "-" are dropped, and a part that isn't a
        // number counts as 0. For example, "v0.1.10-rc" becomes [0, 1, 10].
        fun parts(v: String) = v.trim().removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        // false sorts before true, so a version with a dash comes first. For example, "0.2.0-beta"
        // vs "0.2.0" gives -1. Two pre-releases of the same number compare equal.
        return (!a.contains('-')).compareTo(!b.contains('-'))
    }
}
