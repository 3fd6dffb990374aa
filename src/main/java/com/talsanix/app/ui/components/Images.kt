package com.talsanix.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.talsanix.app.AppPaths
import com.talsanix.core.install.Downloader
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.max

/**
 * Decodes and caches images for the UI.
 *
 * Everything here decodes with ImageIO subsampling so the bitmap handed to
 * Compose is not much larger than the requested size.
 */
object Images {

    private const val MEMORY_ITEMS = 240
    /**
     * Access order (true) makes this LRU; past 240 entries the least recently used is dropped.
     */
    private val memory = object : LinkedHashMap<String, ImageBitmap>(MEMORY_ITEMS, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) =
            size > MEMORY_ITEMS
    }
    private val diskDir: Path = AppPaths.launcherRoot.resolve("cache").resolve("images")

    var downloader: Downloader? = null

    /**
     * Reads lock too, because an access-ordered get reorders the map.
     */
    private fun cached(key: String): ImageBitmap? = synchronized(memory) { memory[key] }
    private fun remember(key: String, image: ImageBitmap?): ImageBitmap? {
        // Failed decodes are not cached, so they are retried on each call.
        if (image != null) synchronized(memory) { memory[key] = image }
        return image
    }

    /** Decode [bytes], subsampling so neither edge is much bigger than [maxPx]. */
    fun decode(bytes: ByteArray, maxPx: Int): ImageBitmap? = runCatching {
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
            // The reader is disposed even when a truncated or corrupt image makes a read throw.
            try {
                reader.setInput(stream)
                val longest = maxOf(reader.getWidth(0), reader.getHeight(0))
                // Integer division: longest 4000, maxPx 1000 gives step 4; 1999 gives step 1, so no
                // subsampling.
                val step = max(1, longest / maxPx)
                val param = reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) }
                reader.read(0, param).toComposeImageBitmap()
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()

    /** A local image file. */
    fun file(path: Path, maxPx: Int): ImageBitmap? {
        // The modification time in the key means an edited file misses the cache; unreadable times
        // use 0.
        val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(0L)
        val key = "$path#$maxPx#$mtime"
        cached(key)?.let { return it }
        return remember(key, runCatching { decode(Files.readAllBytes(path), maxPx) }.getOrNull())
    }

    /** Bytes already in memory. */
    fun bytes(key: String, bytes: ByteArray?, maxPx: Int): ImageBitmap? {
        bytes ?: return null
        cached("$key#$maxPx")?.let { return it }
        return remember("$key#$maxPx", decode(bytes, maxPx))
    }

    /**
     * A remote image. Downloaded once into [diskDir] and decoded from there on
     * every later request.
     */
    fun url(url: String, maxPx: Int): ImageBitmap? {
        val key = "$url#$maxPx"
        cached(key)?.let { return it }
        return remember(key, diskCopy(url)?.let { runCatching { decode(Files.readAllBytes(it), maxPx) }.getOrNull() })
    }

    private fun diskCopy(url: String): Path? {
        // Hex SHA-1 turns any URL into a fixed 40-character file name.
        val name = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val file = diskDir.resolve(name)
        // An existing file is reused without downloading again; with no downloader set, nothing is
        // fetched.
        if (!Files.isRegularFile(file)) {
            val dl = downloader ?: return null
            runCatching {
                Files.createDirectories(diskDir)
                dl.download(url, file)
            }.onFailure { return null }
        }
        return file
    }
}
