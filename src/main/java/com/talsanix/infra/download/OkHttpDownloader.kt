/*
 * Fetches a URL into a file so that the target is replaced only by a complete 2xx download. The
 * body streams into `<name>.download` beside the target, and the move happens only after the copy
 * finished without an error.
 */
package com.talsanix.infra.download

import com.talsanix.core.install.Downloader
import com.talsanix.core.install.HttpStatusException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** [Downloader] over OkHttp: streams to a temp file beside the target, then moves it into place. */
class OkHttpDownloader(private val client: OkHttpClient) : Downloader {
    override fun download(url: String, target: Path) {
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = target.resolveSibling(target.fileName.toString() + ".download")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw HttpStatusException(response.code, url)
                response.body!!.byteStream().use { input ->
                    Files.copy(input, tmp, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // This also runs after a successful move, when tmp is already gone; on an HTTP error
            // or a failed copy it removes the partial file.
            Files.deleteIfExists(tmp)
        }
    }
}
