/*
 * Decides per URL whether to fetch remotely or copy from disk. localPath classifies the string,
 * and download copies a local file through a `.download` sibling and then moves it into place, so
 * the target changes in one step.
 */
package com.talsanix.infra.download

import com.talsanix.core.install.Downloader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Copies `file:` URLs and local paths itself (the offline pack, local-dev); hands web URLs to [remote]. */
class HybridDownloader(private val remote: Downloader) : Downloader {
    override fun download(url: String, target: Path) {
        val local = localPath(url) ?: return remote.download(url, target)
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = target.resolveSibling(target.fileName.toString() + ".download")
        Files.copy(local, tmp, StandardCopyOption.REPLACE_EXISTING)
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /** The file a `file:` URL or a plain absolute path names; null for web URLs. */
        fun localPath(url: String): Path? = when {
            url.startsWith("file:") -> Path.of(URI(url))
            url.startsWith("http://") || url.startsWith("https://") -> null
            else -> Path.of(url)
        }
    }
}
