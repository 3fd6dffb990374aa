/*
 * Builds the discover page's result area. statusLine turns the search mode, query, counts, filters
 * and error into one sentence. Results lays capes and skins out in an adaptive grid.
 * rememberSkinFile loads a skin's file on the IO dispatcher. Results keys every cell through
 * skinKey or capeKey and shows Load more only when the caller reports more pages. SkinCard and the
 * preview panel both read rememberSkinFile, so both see null while a file loads and a Result once
 * it is done.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.OnlineSkin
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Minimum card width; the grid fits as many columns as this allows. */
private val CARD_WIDTH = 240.dp

/** What the grid says about the current search. */
internal fun statusLine(
    mode: SearchMode,
    query: String,
    loading: Boolean,
    count: Int,
    capeCount: Int,
    showSkins: Boolean,
    showCapes: Boolean,
    error: String?,
): String = when {
    // Branches are checked top to bottom, so with Skins unticked the cape-only lines win, and a
    // skin error or loading state is never shown.
    !showSkins && !showCapes -> "Tick Skins or Capes to see results."
    // Example: in player mode with Skins unticked, a query of "  " gives the prompt to type a
    // name. A query of " Alex " with capeCount 0 gives the no-cape line with the trimmed name
    // Alex.
    !showSkins && mode == SearchMode.PLAYER && query.isBlank() -> "Type a player's name to see their cape."
    !showSkins && mode == SearchMode.PLAYER ->
        if (capeCount == 0) "No cape on “${query.trim()}”." else "Cape from Mojang"
    !showSkins ->
        if (capeCount == 0) "No capes match “${query.trim()}”." else "$capeCount capes · official capes anyone can get"
    // An error takes priority over the loading state and over any count.
    error != null -> error
    // This branch is reached only with no error, so a failed page replaces the searching text at
    // once.
    loading -> "Searching…"
    mode == SearchMode.PLAYER && query.isBlank() -> "Type a player's name to see their skin."
    mode == SearchMode.PLAYER && count == 0 -> "No player called “${query.trim()}” (or they use a default skin)."
    mode == SearchMode.PLAYER -> "Skin from Mojang"
    count == 0 -> "No skins match “${query.trim()}”."
    // A blank query reaches this branch only when count is non-zero, because the count == 0 branch
    // comes first. Example: a blank query with count 0 gives the no-match line with an empty name
    // inside the quotes.
    query.isBlank() -> "Newest skins · from mineskin.org"
    else -> "$count skins match “${query.trim()}” · from mineskin.org"
}

/**
 * The result grid: capes first, then skins, with optional section headings and a Load-more
 * item at the end.
 */
@Composable
internal fun Results(
    app: AppController,
    mode: SearchMode,
    query: String,
    results: List<OnlineSkin>,
    capes: List<OnlineCape>,
    headings: Boolean,
    selected: OnlineSkin?,
    selectedCape: OnlineCape?,
    canLoadMore: Boolean,
    onSelect: (OnlineSkin) -> Unit,
    onSelectCape: (OnlineCape) -> Unit,
    onUnusable: (OnlineSkin) -> Unit,
    onLoadMore: () -> Unit,
) {
    // With nothing to show, no grid is built, so Load more is hidden even when canLoadMore is
    // true.
    if (results.isEmpty() && capes.isEmpty()) {
        // Nothing yet — a blank player search explains how the search works.
        if (mode == SearchMode.PLAYER && query.isBlank()) {
            // Only a blank player search gets this hint; every other empty result draws nothing at
            // all.
            EmptyState(
                AdIcons.search,
                "Find a player's skin and cape",
                "Enter a Minecraft name, like a friend's or a creator's.",
            )
        }
        // Returning here skips the grid and with it the Load more item.
        return
    }
    // GridCells.Adaptive fits as many columns of at least CARD_WIDTH as the width and spacing
    // allow, and shares the leftover width among them. A grid narrower than 480dp therefore has
    // one column.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = CARD_WIDTH),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(Space.s),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        if (capes.isNotEmpty()) {
            // maxLineSpan makes the heading fill a whole row whatever the current column count is.
            if (headings) item(span = { GridItemSpan(maxLineSpan) }) { CapesHeader() }
            // Cape and skin keys share one grid and must never be equal, because lazy grids reject
            // duplicate keys.
            items(capes.size, key = { capeKey(capes[it]) }) { index ->
                CapeItem(capes[index], app, selectedCape, onSelectCape)
            }
        }
        // The skins heading appears only when there are skins, so a capes-only result has no empty
        // section.
        if (headings && results.isNotEmpty()) {
            // The heading takes a full row, so the first skin card always starts a new row.
            item(span = { GridItemSpan(maxLineSpan) }) { SkinsHeader() }
        }
        // Keys come from texture hashes, so results must hold each hash only once. The distinctBy
        // in loadMore keeps this rule for appended pages.
        items(results.size, key = { skinKey(results[it]) }) { index ->
            SkinItem(results[index], app, selected, onUnusable, onSelect)
        }
        // The full-row span keeps Load more on a line of its own, below the last card.
        if (canLoadMore) {
            // This is the last item, so Load more appears after both sections.
            item(span = { GridItemSpan(maxLineSpan) }) { LoadMore(onLoadMore) }
        }
    }
}

/** The skin's file for 3D display, loaded off the main thread; null until it has loaded. */
@Composable
internal fun rememberSkinFile(
    app: AppController,
    skin: OnlineSkin,
): Result<Path>? = produceState<Result<Path>?>(null, skin.textureHash) {
    // The file is loaded again only when textureHash changes, not when a new skin object has the
    // same hash.
    value = withContext(Dispatchers.IO) { downloadSkinFile(app, skin) }
}.value
