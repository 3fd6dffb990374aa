/*
 * Stateless singleton function that maps a LibrarySkin to its id, typed as Any.
 */
package com.talsanix.app.ui.pages

import com.talsanix.core.skin.LibrarySkin

private object SkinLibraryIdMapper : (LibrarySkin) -> Any {
    override fun invoke(skin: LibrarySkin): Any = skin.id
}
