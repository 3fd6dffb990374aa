package com.talsanix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//
// Compose side of image loading: produce an ImageBitmap from a remote URL or local file
// off the UI thread. The loading itself is done by [Images].
//

/**
 * Remember a [ImageBitmap] for [url], reloading when [url] or [maxPx] changes.
 * Holds null while loading or when [url] is null.
 */
@Composable
fun rememberUrlImage(url: String?, maxPx: Int = 128): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, url, maxPx) {
        // Decoding runs on the IO dispatcher so the UI thread never blocks. A key change cancels
        // this coroutine, so a stale result is never assigned; the previous bitmap stays shown
        // until the new one arrives.
        value = url?.let { withContext(Dispatchers.IO) { Images.url(it, maxPx) } }
    }

/**
 * Remember a [ImageBitmap] for [path], reloading when [path] or [maxPx] changes.
 * Holds null while loading or when [path] is null.
 */
@Composable
fun rememberFileImage(path: Path?, maxPx: Int = 256): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, path, maxPx) {
        // Same as the URL case: a null path clears the value at once, while a changed path keeps
        // the old bitmap until loading finishes.
        value = path?.let { withContext(Dispatchers.IO) { Images.file(it, maxPx) } }
    }
