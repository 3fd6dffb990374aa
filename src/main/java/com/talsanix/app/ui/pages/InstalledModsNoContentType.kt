/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.talsanix.app.ui.pages

private object InstalledModsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
