/*
 * Lets the user search one Modrinth project type and shows the matches as cards. The text field,
 * sort chips and category chips write into remembered state. A LaunchedEffect keyed on that state,
 * plus page and retry, waits out the debounce and calls the Modrinth search on the IO dispatcher.
 * It then either replaces the hits list or extends it. The caption, error notice and list all read
 * that same state, so each reply redraws them together. ProjectCard draws each hit and leaves its
 * trailing control to the caller's action slot, and compact formats the download counts.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.CoverImage
import com.talsanix.app.ui.components.EmptyState
import com.talsanix.app.ui.components.Tag
import com.talsanix.app.ui.components.rememberUrlImage
import com.talsanix.core.modrinth.ProjectHit
import com.talsanix.core.modrinth.ProjectType
import com.talsanix.core.modrinth.SortIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Shared Modrinth browser: a debounced search box, category chips, paged loading, and a card list.

/**
 * A browser over one Modrinth project type. [modifier] should give it a bounded height (e.g. `Modifier.weight(1f)`)
 * so the card list can scroll inside it.
 */
@Composable
fun ModrinthBrowser(
    app: AppController,
    type: ProjectType,
    gameVersion: String? = null,
    loader: String? = null,
    modifier: Modifier = Modifier,
    defaultSort: SortIndex? = SortIndex.RELEVANCE,
    onOpen: ((ProjectHit) -> Unit)? = null,
    action: @Composable (ProjectHit) -> Unit,
) {
    // Sent unchanged as the search text; nothing trims it here.
    var query by remember { mutableStateOf("") }
    // remember has no key, so a later change to defaultSort doesn't reset the chosen sort.
    var sort by remember { mutableStateOf(defaultSort) }
    // null means no category filter, and it also marks the "All" chip as selected.
    var category by remember { mutableStateOf<String?>(null) }

    // Results shown so far, in reply order; being a snapshot list, every clear or append
    // recomposes the card list.
    val hits = remember { mutableStateListOf<ProjectHit>() }
    // The server's total hit count from the latest successful reply; it feeds the caption and
    // decides whether the "Load more" row appears.
    var total by remember { mutableStateOf(0) }
    // True from the moment a request starts until it returns, whether it succeeds or fails.
    var loading by remember { mutableStateOf(false) }
    // Message from the latest failed request; it is cleared when the next request starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Index of the requested page; the request offset is page * PAGE.
    var page by remember { mutableStateOf(0) }
    // "Load more" after a failed page asks for that page again instead of the one after it.
    var retry by remember { mutableStateOf(0) }

    // Category facets for this project type, fetched off the main thread.
    val categories by produceState(emptyList<String>(), type) {
        // Keyed on type, so switching type fetches again; until the list arrives it is empty and
        // the chip row stays hidden.
        value = withContext(Dispatchers.IO) {
            // Drops any tag listed in Loaders.known from the category chips.
            loadCategories(app, type).filterNot { it in Loaders.known }
        }
    }

    // Any change to these keys cancels the running search and starts a new one. Every filter
    // control also sets page to 0, so a new filter replaces the list while "Load more" only bumps
    // page and appends.
    LaunchedEffect(query, sort, category, gameVersion, loader, page, retry) {
        // The delay gives the debounce: if another keystroke changes query within the wait, this
        // effect is cancelled before any request is sent.
        if (page == 0) delay(DEBOUNCE_MS) // debounce while typing; appended pages load right away
        // Clearing error here hides the notice while a retry is in flight.
        loading = true; error = null
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // Page 2 asks for offset 40, limit 20, that is results 41 to 60. The loader goes
                // through modrinthEffective, so a loader outside its set sends no loader filter.
                app.services.modrinth.search(
                    type, query, category,
                    gameVersion = gameVersion, loader = Loaders.modrinthEffective(loader), sort = sort,
                    offset = page * PAGE, limit = PAGE,
                )
            }
        }
        result.onSuccess {
            // Clearing only after a successful page-0 reply keeps the previous results on screen
            // while a new search is in flight. Later pages are appended, less the projects already
            // listed (the server's order can shift between pages, and the list's keys must be unique).
            if (page == 0) hits.clear()
            // Example: if page 1 returns an id already shown from page 0, that hit is skipped, so
            // hits can end up fewer than total.
            hits += it.hits.filter { h -> hits.none { it.projectId == h.projectId } }; total = it.total
        }.onFailure { error = "Couldn't reach Modrinth: ${it.message}" }
        // Runs after both outcomes, so the spinner and the "Searching…" caption stop either way.
        loading = false
    }

    // From top to bottom: search and sort, category chips, caption, error notice, then the list,
    // which fills the rest.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.m)) {
        // Search box + sort controls. On a wide column they share one row (search left, sorts right);
        // otherwise the sort chips go onto their own line below the search.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Width is measured inside this box, so the layout follows the browser's own column,
            // not the window.
            val wide = maxWidth >= WIDE_SEARCH
            // NEWEST gets no chip, so if sort is NEWEST or null (both reachable through
            // defaultSort), no chip is highlighted. Each chip sets sort and resets page.
            val sortChips: @Composable () -> Unit = {
                SortIndex.entries.filter { it != SortIndex.NEWEST }.forEach { s ->
                    AdButton(
                        s.label,
                        { sort = s; page = 0 },
                        style = if (sort == s) ButtonStyle.PRIMARY else ButtonStyle.SECONDARY,
                        compact = true,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke resets page to 0, which restarts the effect and with it the
                    // debounce.
                    AdTextField(query, { query = it; page = 0 }, "Search Modrinth", Modifier.weight(1f))
                    if (wide) sortChips()
                }
                // On a narrow column, for example 600.dp wide, the sort chips get this row of
                // their own below the search field.
                if (!wide) Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) { sortChips() }
            }
        }

        // Category chips for this type, "All" to clear.
        if (categories.isNotEmpty()) {
            // Scrolls sideways, so a long category list neither wraps nor squeezes the chips.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The leading null is the "All" chip. It is selected whenever no category is set.
                listOf<String?>(null).plus(categories).forEach { c ->
                    val selected = c == category
                    // Labels turn dashes into spaces and capitalise the first letter, so
                    // "game-mechanics" shows as "Game mechanics".
                    Text(
                        c?.replace('-', ' ')?.replaceFirstChar { it.uppercase() } ?: "All",
                        Modifier.clip(AdShapes.pill)
                            .background(if (selected) AdColors.accent else AdColors.text.copy(alpha = 0.06f))
                            .clickable { category = c; page = 0 }
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                        style = AdType.secondary.copy(color = if (selected) AdColors.onAccent else AdColors.text),
                    )
                }
            }
        }

        // "Searching…" shows only while a load runs into an empty list; later page loads keep
        // showing the count.
        Text(
            (if (loading && hits.isEmpty()) "Searching…" else "$total results")
                .let { r ->
                    // "56 results for Minecraft 1.8.9 · NeoForge · from modrinth.com"
                    val withVersion = gameVersion?.let { "$r for Minecraft $it" } ?: r
                    // The caption uses loader as passed, only capitalised ("fabric" becomes
                    // "Fabric"), even when modrinthEffective leaves it out of the search.
                    val withLoader = loader?.let { "$withVersion · ${it.replaceFirstChar { c -> c.uppercase() }}" } ?: withVersion
                    "$withLoader · from modrinth.com"
                },
            style = AdType.secondary,
        )

        // Shown above the list, so results that are already loaded stay visible under the message.
        error?.let { InlineNotice(it, error = true) }

        // Takes the height left below the controls, so the LazyColumn scrolls inside it; this
        // relies on the bounded height the caller gives.
        Box(Modifier.weight(1f)) {
            // The empty state shows only when the list is empty, nothing is loading and there is
            // no error. During the first load the empty list renders instead.
            if (!loading && hits.isEmpty() && error == null) {
                EmptyState(AdIcons.search, "Nothing found", "Try another search or category.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                    // LazyColumn requires unique keys, so a projectId may appear only once in
                    // hits.
                    items(hits, key = { it.projectId }) { hit -> ProjectCard(hit, onOpen, action) }
                    // More results on the server: offer the next page.
                    if (hits.size < total) item {
                        // With total 56, this row shows after 20 and after 40 hits and disappears
                        // once all 56 are listed.
                        Row(Modifier.fillMaxWidth().padding(Space.s), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            // While a request runs, the spinner replaces the button, so no other
                            // page can be asked for until this request ends.
                            if (loading) CircularProgressIndicator(color = AdColors.accent, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            else AdButton("Load more", { if (error != null) retry++ else page++ }, style = ButtonStyle.SECONDARY)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one hit as a row: the icon box, then title, author, description and tags in the middle,
 * then the caller's action at the end. The whole card is clickable only when onOpen is given.
 */
@Composable
fun ProjectCard(hit: ProjectHit, onOpen: ((ProjectHit) -> Unit)?, action: @Composable (ProjectHit) -> Unit) {
    // Each card has its own interaction source, so hover highlights one card at a time.
    val source = remember { MutableInteractionSource() }
    // True while the pointer is over this card; it raises the background alpha from 0.035 to 0.07.
    val hovered by source.collectIsHoveredAsState()
    // The icon is fetched at ICON_PX (104) pixels; while icon is null, the box shows the cube
    // placeholder.
    val icon by rememberUrlImage(hit.iconUrl, ICON_PX)
    // Order matters here: clip comes first, so the background follows the card's rounded shape.
    // Padding comes last, so the hover and click area includes the padding.
    Row(
        Modifier.fillMaxWidth().clip(AdShapes.card)
            .background(if (hovered) AdColors.text.copy(alpha = 0.07f) else AdColors.text.copy(alpha = 0.035f))
            .border(1.dp, AdColors.border.copy(alpha = 0.5f), AdShapes.card)
            .hoverable(source)
            .then(if (onOpen != null) Modifier.clickable { onOpen(hit) } else Modifier)
            .padding(Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 52.dp box keeps every card's text column aligned, whether or not its icon has
        // loaded.
        Box(Modifier.size(52.dp).clip(AdShapes.control).background(AdColors.surfaceRaised), contentAlignment = Alignment.Center) {
            icon?.let { img -> CoverImage(img) } ?: Icon(AdIcons.cube, null, Modifier.size(22.dp), AdColors.textMuted)
        }
        Spacer(Modifier.width(Space.m))
        // weight(1f) gives the text column all the width the icon and the action leave, which lets
        // the long texts ellipsize.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the title shrink and ellipsize, so the author text after it
                // stays visible.
                Text(hit.title, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                // The author text isn't weighted, so it keeps its width and the title shrinks
                // first; a long name is cut at one line.
                Text("  by ${hit.author}", style = AdType.secondary, maxLines = 1)
            }
            // Up to two lines of description, cut off with an ellipsis.
            Text(hit.description, style = AdType.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // compact shows 1_234_567 as "1.2M", 3_400 as "3.4k" and 999 as "999".
                Tag("↓ ${compact(hit.downloads)}")
                // Only the first MAX_TAGS categories are shown, to keep the card to one tag row.
                hit.categories.take(MAX_TAGS).forEach { Tag(it.replace('-', ' '), Modifier, AdColors.sage, Color.Transparent) }
            }
        }
        Spacer(Modifier.width(Space.m))
        // Content supplied by the caller, drawn at the card's right edge after a spacer.
        action(hit)
    }
}

/** Short download count: 1.2M, 3.4k, or the plain number below a thousand. */
fun compact(n: Long): String =
    if (n >= 1_000_000L) "%.1fM".format(n / 1e6)
    else if (n >= 1_000L) "%.1fk".format(n / 1000.0)
    else n.toString()

/**
 * Results per request, which is also the step between page offsets.
 */
private const val PAGE = 20
/** Settle after the last keystroke before querying. */
private const val DEBOUNCE_MS = 350L
/**
 * Pixel size passed to rememberUrlImage for the 52.dp icon box.
 */
private const val ICON_PX = 104
private const val MAX_TAGS = 3
/** Below this content width the sort chips wrap onto their own line so they don't crush the search field. */
private val WIDE_SEARCH = 760.dp
