/*
 * Builds the skin and cape discovery screen, with all search state held in remembered variables
 * and driven by three launched effects. Two effects refetch capes and the first skin page whenever
 * the mode, the query or the matching toggle changes, and they wait before searching a non-blank
 * query. The third keeps calling loadMore until enough unhidden skins are visible. loadMore and
 * the first-page effect share next and loading, so a cursor is only used with the query and mode
 * it came from. The results column reports picks through callbacks, and the side area shows a cape
 * preview, a skin preview or, on wide screens, an info panel.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdTextField
import com.talsanix.app.ui.components.ChoiceRow
import com.talsanix.app.ui.components.Panel
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.OnlineSkin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Size of the cape's front patch within the 64-wide cape texture. */
internal const val CAPE_TEXTURE_WIDTH = 64
internal const val CAPE_FRONT_W = 10
internal const val CAPE_FRONT_H = 16

/** The yaw (degrees) the cape preview turns away from a head-on view. */
internal const val CAPE_VIEW_YAW = 200f

/** Debounce before a non-blank query is searched. */
private const val SEARCH_DELAY_MS = 400L

/** The gallery keeps paging until at least this many unhidden skins are shown. */
private const val MIN_VISIBLE = 21

private val CARD_WIDTH = 132.dp
internal val SKIN_FIGURE_SIZE = 150.dp

/** From this width on, the side panel is always shown. */
private val WIDE = 1000.dp

/**
 * The skin & cape discovery screen: search the skin gallery or a Mojang username, preview the pick,
 * and wear it.
 */
@Composable
fun SkinDiscover(app: AppController, onWorn: () -> Unit) {
    var mode by remember { mutableStateOf(SearchMode.GALLERY) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<OnlineSkin>()) }
    // Texture hashes the user dismissed. Those skins stay in results but are filtered out of the
    // grid and out of visibleCount. The set is never cleared here, so it carries across new
    // queries and modes.
    var hidden by remember { mutableStateOf(emptySet<String>()) }
    // Cursor for the next gallery page. Null means there are no more pages or a first page is
    // still pending, and either way loadMore does nothing.
    var next by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // selected and selectedCape are kept mutually exclusive: every handler that sets one clears
    // the other.
    var selected by remember { mutableStateOf<OnlineSkin?>(null) }
    var showSkins by remember { mutableStateOf(true) }
    var showCapes by remember { mutableStateOf(true) }
    var capes by remember { mutableStateOf(emptyList<OnlineCape>()) }
    var selectedCape by remember { mutableStateOf<OnlineCape?>(null) }
    val scope = rememberCoroutineScope()
    val catalog = app.services.skins

    // Fetches the next gallery page and appends it to the results.
    fun loadMore() {
        val cursor = next ?: return
        // Stops a second fetch with the same cursor while one is in flight, which would append the
        // same page twice.
        if (loading) return
        loading = true
        // A page that lands after the query or mode changed belongs to the old results and is dropped.
        val asked = mode to query
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { catalog.searchGallery(asked.second, cursor) } }
            // Pair equality catches any change. For example, if the query went from "cat" to "dog"
            // during the fetch, the page is discarded and results stay untouched.
            if (asked == mode to query) result
                .onSuccess { page ->
                    results = (results + page.skins).distinctBy { it.textureHash }
                    next = page.next
                }
                .onFailure { error = "Couldn't reach the skin gallery: ${it.message}" }
            // Cleared even when the page was discarded, so the paging effect can run again.
            loading = false
        }
    }

    // Compose cancels the running effect when a key changes, so an outdated wait never finishes
    // and starts a fetch.
    LaunchedEffect(mode, query, showCapes) {
        if (!showCapes) {
            capes = emptyList()
            return@LaunchedEffect
        }
        // A blank query searches at once, so the screen fills immediately on first show.
        if (query.isNotBlank()) delay(SEARCH_DELAY_MS)
        capes = withContext(Dispatchers.IO) {
            runCatching {
                if (mode == SearchMode.GALLERY) catalog.galleryCapes(query) else catalog.profileCapes(query)
            }.getOrDefault(emptyList())
        }
    }

    LaunchedEffect(mode, query, showSkins) {
        if (!showSkins) {
            results = emptyList()
            next = null
            return@LaunchedEffect
        }
        // The old cursor belongs to the old query or mode, so no page is fetched with it meanwhile.
        next = null
        if (query.isNotBlank()) delay(SEARCH_DELAY_MS)
        // While this is true, loadMore returns early, so no page can be appended before the first
        // page replaces the results.
        loading = true
        error = null
        val result = withContext(Dispatchers.IO) {
            runCatching {
                if (mode == SearchMode.GALLERY) catalog.searchGallery(query) else catalog.lookupUsername(query)
            }
        }
        result.onSuccess {
            results = it.skins.distinctBy { it.textureHash }
            next = it.next
        }
        result.onFailure {
            // A failed search empties the results instead of leaving the previous query's skins on
            // screen.
            results = emptyList()
            next = null
            error = "Couldn't reach " + (if (mode == SearchMode.GALLERY) "the skin gallery" else "Mojang") +
                ": " + it.message
        }
        loading = false
    }

    val visibleCount = results.count { it.textureHash !in hidden }
    // loading is a key so the check runs again when a fetch ends. For example, a first page with
    // 15 visible skins is under 21, so loadMore runs; the next page adds 10 and reaches 25, so
    // paging stops. Hiding a skin can drop the count below 21 and page again.
    LaunchedEffect(visibleCount, next, loading, mode) {
        // Username lookups never page; only the gallery mode uses the cursor.
        val canPage = showSkins && mode == SearchMode.GALLERY && next != null
        if (canPage && !loading && visibleCount < MIN_VISIBLE) {
            loadMore()
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The width tier sets the preview panel width and decides whether the info panel shows
        // when nothing is picked.
        val wide = maxWidth >= WIDE
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Space.s),
                ) {
                    AdTextField(query, { query = it }, mode.hint, Modifier.weight(1f))
                    ChoiceRow(
                        SearchMode.entries.map { it to it.label },
                        mode,
                        {
                            // The current picks came from the other source, so they are cleared
                            // along with the mode change.
                            mode = it
                            selected = null
                            selectedCape = null
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CheckOption("Skins", showSkins) { showSkins = it }
                    Spacer(Modifier.width(Space.m))
                    CheckOption("Capes", showCapes) { showCapes = it }
                    Spacer(Modifier.width(Space.m))
                    Text(
                        statusLine(mode, query, loading, results.size, capes.size, showSkins, showCapes, error),
                        style = AdType.secondary,
                    )
                }
                Results(
                    app,
                    mode,
                    query,
                    if (showSkins) results.filter { it.textureHash !in hidden } else emptyList(),
                    if (showCapes) capes else emptyList(),
                    showSkins && showCapes,
                    selected,
                    selectedCape,
                    showSkins && next != null && !loading,
                    {
                        selected = it
                        selectedCape = null
                    },
                    {
                        selectedCape = it
                        selected = null
                    },
                    { hidden = hidden + it.textureHash },
                    { loadMore() },
                )
            }
            // Copied into locals so the null checks below smart-cast to non-null values.
            val pick = selected
            val capePick = selectedCape
            // Checked first, though the click handlers never leave both picks set at once. On
            // narrow screens with no pick, no side area is drawn at all.
            if (capePick != null) {
                Box(modifier = Modifier.width(if (wide) 380.dp else 320.dp).fillMaxHeight()) {
                    CapePreviewPanel(app, capePick, { selectedCape = null }, onWorn)
                }
            } else if (pick != null) {
                Box(modifier = Modifier.width(if (wide) 380.dp else 320.dp).fillMaxHeight()) {
                    SkinPreviewPanel(app, pick, { selected = null }, onWorn)
                }
            } else if (wide) {
                Box(modifier = Modifier.width(380.dp).fillMaxHeight()) {
                    Panel(title = "Where skins and capes come from") {
                        Text(
                            "Search the skin gallery, or look up a player's skin and cape by username.",
                            style = AdType.secondary,
                        )
                    }
                }
            }
        }
    }
}
