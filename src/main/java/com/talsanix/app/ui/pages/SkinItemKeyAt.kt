package com.talsanix.app.ui.pages

// Maps an item index to the key of the item at that index.
private class SkinItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Throws if index is outside items, since items[index] is read directly.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
