/*
 * Draws one card in a lazy grid of installed shader packs, taking the pack at the given index from
 * the list held by the class. The card's border and status tag show whether the pack is active,
 * and its header tile is a gradient built from the pack's name. The card acts only through shared
 * state. The Use button asks the manager to activate the pack with the current loader and then
 * bumps reloadState. The trash button stores the pack in confirmState instead of removing it.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdButton
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.ButtonStyle
import com.talsanix.app.ui.components.Tag
import com.talsanix.core.content.ShaderLoader
import com.talsanix.core.content.ShaderPack
import com.talsanix.core.content.ShaderPackManager

/**
 * Every card rendered through invoke reads and writes the same reloadState and confirmState
 * instances, so a change made from one card is seen by all code holding those states.
 */
internal class ShadersPackItem(
    private val items: List<ShaderPack>,
    private val shaderLoaderState: State<ShaderLoader>,
    private val manager: ShaderPackManager,
    private val reloadState: MutableState<Int>,
    private val confirmState: MutableState<ShaderPack?>,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall within items; an index past the end throws instead of rendering an
        // empty card.
        val pack = items[index]
        // An active pack gets a 2 dp accent border, and any other pack a 1 dp border in the border
        // color at 60% opacity.
        Column(
            Modifier
                .clip(AdShapes.card)
                .background(AdColors.panel)
                .border(
                    if (pack.active) 2.dp else 1.dp,
                    if (pack.active) AdColors.accent else AdColors.border.copy(alpha = 0.6f),
                    AdShapes.card,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Gradient icon tile
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.2f)
                    .background(
                        Brush.linearGradient(
                            tileColors(pack.name),
                        ),
                    ),
                contentAlignment = Alignment.BottomStart,
            ) {
                // The icon is decorative, so its null content description keeps screen readers
                // from announcing it.
                Icon(
                    AdIcons.shaders,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.7f),
                    modifier =
                        Modifier
                            .padding(Space.m)
                            .size(26.dp),
                )
            }
            Column(
                modifier = Modifier.padding(Space.m),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Long pack names are cut to one line and end in an ellipsis instead of wrapping.
                Text(pack.name, style = AdType.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Tag(
                        text = if (pack.active) "Active" else "Installed",
                        color = if (pack.active) AdColors.success else AdColors.textMuted,
                    )
                    Tag(text = formatBytes(pack.sizeBytes))
                    // The weighted Spacer takes all leftover width, which pushes the Use and trash
                    // buttons to the row's end.
                    Spacer(Modifier.weight(1f))
                    // Use is hidden for the pack that is already active and while the loader is
                    // NONE, because activation is always called with the current loader.
                    if (!pack.active && shaderLoaderState.value != ShaderLoader.NONE) {
                        AdButton(
                            "Use",
                            {
                                // The loader is read when the button is clicked, not when the card
                                // is composed, so activation uses whichever loader is current at
                                // that moment.
                                manager.activate(pack, shaderLoaderState.value)
                                // Only the change in value matters here: going from 3 to 4, for
                                // example, lets anything that reads reloadState notice that a pack
                                // was activated.
                                reloadState.value++
                            },
                            style = ButtonStyle.PRIMARY,
                            compact = true,
                        )
                    }
                    // The trash button only records the pack in confirmState; no pack is removed
                    // by this card.
                    AdIconButton(
                        AdIcons.trash,
                        "Remove ${pack.name}",
                        { confirmState.value = pack },
                    )
                }
            }
        }
    }
}
