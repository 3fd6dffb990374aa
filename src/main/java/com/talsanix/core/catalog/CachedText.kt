/*
 * Returns a web text from a file cache under dir, keyed by the Sha1 of the URL. A copy younger
 * than maxAge is returned without any network call. Otherwise the text is downloaded over the
 * cached file, and an older copy is used when the download fails.
 */
package com.talsanix.core.catalog

import com.talsanix.core.install.Downloader
import com.talsanix.core.update.Sha1
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

/** Text fetched from the web and kept under [dir]; a stale copy stands in when the web can't be reached. */
class CachedText(private val dir: Path, private val downloader: Downloader) {

    /** [url]'s text: the cached copy while younger than [maxAge] (unless [refresh]), else fetched afresh. */
    fun get(url: String, maxAge: Duration, refresh: Boolean = false): String {
        // The URL is hashed so that any URL maps to a fixed-length file name; the same URL always
        // reuses the same file.
        val file = dir.resolve("text-" + Sha1.of(url.byteInputStream()) + ".txt")
        val fresh = Files.isRegularFile(file) &&
            Files.getLastModifiedTime(file).toInstant().isAfter(Instant.now().minus(maxAge))
        if (fresh && !refresh) return Files.readString(file)
        try {
            downloader.download(url, file)
        } catch (e: Exception) {
            // A failed download falls back to the stale copy if one exists, so only a
            // never-fetched URL throws.
            if (!Files.isRegularFile(file)) throw e
        }
        return Files.readString(file)
    }
}
