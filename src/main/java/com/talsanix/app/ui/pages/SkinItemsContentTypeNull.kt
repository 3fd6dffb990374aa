package com.talsanix.app.ui.pages

// Default content type for grid items: no type for any item.
private object SkinItemsContentTypeNull : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, even for null items.
     */
    override fun invoke(item: Any?): Any? = null
}
