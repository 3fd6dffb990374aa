/*
 * Gives the updater whole-body GETs and resumable downloads. download measures any existing
 * target, requests the rest with a Range header, starts a watcher that cancels the call once
 * cancelled() turns true, and hands the call to the private download. That method appends on a 206
 * or rewrites the file on a 200, reporting the running byte count.
 */
package com.talsanix.infra.update

import com.talsanix.core.service.RangeFetcher
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

/** The updater's HTTP over OkHttp; downloads continue with `Range: bytes=N-`. */
class OkHttpRangeFetcher(private val client: OkHttpClient, private val userAgent: String) : RangeFetcher {

    override fun fetch(url: String): ByteArray =
        client.newCall(request(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body?.bytes() ?: ByteArray(0)
        }

    override fun download(url: String, target: Path, onProgress: (Long) -> Unit, cancelled: () -> Boolean) {
        // A leftover file from an earlier attempt sets the resume point, e.g. 1048576 bytes on
        // disk sends `Range: bytes=1048576-`.
        val have = if (Files.exists(target)) Files.size(target) else 0L
        val request = request(url).apply { if (have > 0) header("Range", "bytes=$have-") }.build()
        val call = client.newCall(request)
        // A cancel while the server sends nothing never reaches the check between reads, so a
        // watcher cancels the call itself.
        val watcher = thread(isDaemon = true, name = "update-cancel") {
            try {
                while (!cancelled()) Thread.sleep(WATCH_MS)
                call.cancel()
            } catch (_: InterruptedException) {
                // The download ended first.
            }
        }
        try {
            download(call, url, target, have, onProgress, cancelled)
        } finally {
            // Interrupting ends the watcher's sleep loop once the transfer stops, so it doesn't
            // keep polling cancelled().
            watcher.interrupt()
        }
    }

    private fun download(call: Call, url: String, target: Path, have: Long, onProgress: (Long) -> Unit, cancelled: () -> Boolean) {
        call.execute().use { response ->
            // 206 continues from [have]; a 200 carries the whole file, so it starts over.
            val resume = response.code == HTTP_PARTIAL && have > 0
            // Content-Range must begin where the file ends, e.g. `bytes 1048576-2097151/2097152`
            // when have is 1048576; otherwise appended bytes would land at the wrong offset.
            if (resume && response.header("Content-Range")?.startsWith("bytes $have-") != true) {
                throw IOException("The update server resumed at the wrong place (${response.header("Content-Range")})")
            }
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val mode = if (resume) StandardOpenOption.APPEND else StandardOpenOption.TRUNCATE_EXISTING
            var done = if (resume) have else 0L
            // The starting count is reported before any read, so a resumed download shows have
            // rather than 0.
            onProgress(done)
            val body = response.body ?: throw IOException("Empty response for $url")
            Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER)
                    while (true) {
                        // Checked before every read, so a cancel during a steady transfer stops
                        // within one 64 KiB buffer; the bytes already written stay on disk for the
                        // next resume.
                        if (cancelled()) throw CancellationException("Download cancelled")
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        onProgress(done)
                    }
                }
            }
        }
    }

    private fun request(url: String) = Request.Builder().url(url).header("User-Agent", userAgent)

    private companion object {
        const val HTTP_PARTIAL = 206
        const val BUFFER = 64 * 1024
        const val WATCH_MS = 200L
    }
}
