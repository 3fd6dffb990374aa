package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.SkinCatalog
import com.talsanix.core.skin.SkinResults

/** Fetches the next page of gallery results, wrapping any failure in the [Result]. */
private fun loadMoreResult(
    catalog: SkinCatalog,
    cursor: String,
    query: MutableState<String>,
): Result<SkinResults> = runCatching {
    // The query is read when the fetch runs, so its current text is used.
    catalog.searchGallery(query.value, cursor)
}
