/*
 * Adapts a per-shot content type function to the index-based form a lazy grid asks for.
 */
package com.talsanix.app.ui.pages

/** Maps a grid index to the content type of the shot at that index. */
internal class ShotContentTypeAt(
    private val contentType: (Shot) -> Any?,
    private val items: List<Shot>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // A null result is allowed; an out-of-range index throws first.
        return contentType(items[index])
    }
}
