/*
 * Chooses by location: web URLs go to http, and local manifests are read from disk together with
 * an optional `.sig` file beside them.
 */
package com.talsanix.infra.update

import com.talsanix.core.service.FetchedManifest
import com.talsanix.core.service.ManifestSource
import com.talsanix.infra.download.HybridDownloader
import java.nio.file.Files

/** Reads a local manifest (a path or `file:` URL; relative URLs in it resolve against its folder) and hands web URLs to [http]. */
class HybridManifestSource(private val http: ManifestSource) : ManifestSource {
    override fun fetch(location: String): FetchedManifest {
        val path = HybridDownloader.localPath(location)?.toAbsolutePath() ?: return http.fetch(location)
        val signature = path.resolveSibling(path.fileName.toString() + ".sig").takeIf { Files.isRegularFile(it) }
        return FetchedManifest(Files.readAllBytes(path), signature?.let(Files::readAllBytes), path.parent.toUri())
    }
}
