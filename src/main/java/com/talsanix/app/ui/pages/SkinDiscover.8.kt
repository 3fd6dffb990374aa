package com.talsanix.app.ui.pages

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsanix.core.skin.OnlineCape
import com.talsanix.core.skin.OnlineSkin
import com.talsanix.core.skin.SkinCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Which directory we're searching.
 */
enum class SearchMode { All, Skins, Capes, MineSkin }

private data class SkinCategory(val query: String, val label: String, val differentiator: String)

@Composable
private fun SkinCategoryTile(
    category: SkinCategory,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Remembered so the same source, and its hover state, survives recomposition.
     */
    val hovered = remember { MutableInteractionSource() }
    val isHovered by hovered.collectIsHoveredAsState()
    /**
     * Raises the tile 2dp while hovered, animated, and settles back to 0 when hover ends.
     */
    val lift by animateDpAsState(if (isHovered) (-2).dp else 0.dp, label = "skin-cat-lift")

    Box(
        modifier = modifier
            .offset(y = lift)
            .clip(RoundedStripe)
            .hoverable(hovered)
            .drawBehind {
                val sw = 3.dp.toPx()
                val shape = RoundedRectangle(10.dp.toPx())
                drawOutline(shape.createOutline(size, layoutDirection, this), SurfaceMid, style = Stroke(width = sw))
                // The tint is drawn over the base outline and the pink outline after the tint, so
                // the hovered border is not covered by the tint.
                if (isHovered) {
                    drawRect(CardHoverTint)
                    drawOutline(shape.createOutline(size, layoutDirection, this), Cutout.Pink, style = Stroke(width = sw))
                }
            }
            .clickable(onClick = onSearch)
            .padding(18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(category.label, style = MaterialTheme.typography.titleMedium.copy(color = Color.White))
            Text(
                category.differentiator,
                fontSize = 10.sp,
                letterSpacing = (0.16).sp,
                style = MaterialTheme.typography.bodySmall.copy(color = SunflowerYellow),
            )
        }
    }
}

/**
 * Fetches the next page of skins after the current cursor and appends it to
 * the results, dropping skins whose texture is already listed.
 */
private fun loadMore(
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
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // query.value is read here, when the fetch runs, not when loadMore is called.
            runCatching { catalog.search(query.value, cursor) }
        }
        // Results and the cursor change only on success, so after a failure the same cursor stays
        // in place and can be retried. distinctBy keeps the first occurrence, so skins already
        // listed keep their position and repeats from the new page are dropped.
        result.onSuccess { page ->
            results.value = (results.value + page.skins).distinctBy { it.textureHash }
            next.value = page.next
        }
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
    data class Skin(val skin: OnlineSkin) : ActiveModal
    data class Cape(val cape: OnlineCape) : ActiveModal
}

@Composable
private fun PromptChip(label: String, onClick: () -> Unit) {
    val hovered = remember { MutableInteractionSource() }
    val isHovered by hovered.collectIsHoveredAsState()
    Box(
        modifier = Modifier
            .height(67.5.dp)
            .clip(RoundedStripe)
            .hoverable(hovered)
            .drawBehind {
                val sw = 3.dp.toPx()
                val shape = RoundedRectangle(10.dp.toPx())
                drawOutline(
                    shape.createOutline(size, layoutDirection, this),
                    color = if (isHovered) CardHoverTint else SurfaceMid,
                    style = Stroke(width = sw),
                )
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = 18.sp, color = Color.White.copy(alpha = 0.8f)),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
