package com.talsanix.app.ui.pages

// Maps an item index to the content type of the item at that index.
private class SkinItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
