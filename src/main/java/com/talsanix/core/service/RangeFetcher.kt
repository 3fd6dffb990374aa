package com.talsanix.core.service

import java.nio.file.Path

/** HTTP for the self-updater. Failures throw. */
interface RangeFetcher {
    /** The whole body of [url]. */
    fun fetch(url: String): ByteArray

    /**
     * Downloads [url] into [target], continuing from the bytes already in it with a range request;
     * when the server sends the whole file instead, [target] starts over. [onProgress] gets the bytes in
     * [target]. Throws [java.util.concurrent.CancellationException] once [cancelled] is true, keeping
     * what arrived.
     */
    fun download(url: String, target: Path, onProgress: (Long) -> Unit, cancelled: () -> Boolean)
}
