/*
 * Implements the discover page's paging step. loadMore takes the cursor from next and marks
 * loading. It then fetches the next gallery page on the IO dispatcher. On success it merges the
 * page into results and advances the cursor; on failure it sets error. Every input is a Compose
 * state holder shared with the page, so each write here is seen by the UI that reads it. The file
 * also declares a category record and the sealed set of modals the page can show.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.OnlineSkin
import com.talsanix.core.skin.SkinCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A plain value record: two categories are equal when query, label and differentiator all match.
 */
private data class SkinCategory(val query: String, val label: String, val differentiator: String)

/**
 * Fetches the next page of skins after the current cursor and appends it to
 * the results, dropping skins whose texture is already listed.
 */
internal fun loadMore(
    scope: CoroutineScope,
    next: MutableState<String?>,
    loading: MutableState<Boolean>,
    catalog: SkinCatalog,
    query: MutableState<String>,
    results: MutableState<List<OnlineSkin>>,
    error: MutableState<String?>,
) {
    // No cursor means there is nothing more to fetch.
    val cursor = next.value ?: return
    // Set before launching so the busy state shows at once, not when the coroutine first runs.
    loading.value = true
    /**
     * The coroutine belongs to the caller's scope, and the state writes after withContext resume
     * on that scope's dispatcher.
     */
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // query.value is read here, when the fetch runs, not when loadMore is called.
            runCatching { catalog.searchGallery(query.value, cursor) }
        }
        // Results and the cursor change only on success, so after a failure the same cursor stays
        // in place and can be retried. distinctBy keeps the first occurrence, so skins already
        // listed keep their position and repeats from the new page are dropped.
        result.onSuccess { page ->
            results.value = (results.value + page.skins).distinctBy { it.textureHash }
            // A null page.next clears the cursor, so the next loadMore call returns at once.
            next.value = page.next
        }
        // The text embeds the exception's message, and the template writes null when the exception
        // has none.
        result.onFailure { error.value = "Couldn't load more skins: ${it.message}" }
        // runCatching captures the search exception, so this runs after either outcome and the
        // busy flag never stays set after a failed page.
        loading.value = false
    }
}

/**
 * The discover page's modal, if one's open — only ever one at a time:
 * [Skin] for a skin, [Cape] for a cape.
 */
private sealed interface ActiveModal {
    /**
     * Data-class equality means two Skin modals that wrap equal skins compare equal.
     */
    data class Skin(val skin: OnlineSkin) : ActiveModal
    data class Cape(val cape: OnlineCape) : ActiveModal
}
