package com.talsanix.app.ui.pages

/** Default content type for grid items: always null. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
