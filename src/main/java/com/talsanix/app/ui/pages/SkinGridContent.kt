/*
 * Fills a lazy grid with one tile per library skin, keyed by the skin's sha256 hash. Each tile
 * compares that hash with the account's skinHash, and the result sets the tile's colours, its
 * label and whether a remove button appears. Clicking a tile passes the skin to
 * SkinUseFromLibraryAction, and the trash button passes it to SkinRemoveFromLibraryAction, both
 * with the same accounts controller.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsanix.app.state.AccountsController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdIcons
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.app.ui.components.AdIconButton
import com.talsanix.app.ui.components.PlayerHead
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinModel
import com.talsanix.core.skin.LibrarySkin

/**
 * A function object, so it can be passed wherever LazyGridScope content is expected.
 */
internal class SkinGridContent(
    private val skins: List<LibrarySkin>,
    private val account: LocalAccount,
    private val accounts: AccountsController,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Keys are sha256 hashes, so tiles keep their identity when the list changes; two entries
        // with the same hash would be duplicate keys, which lazy grids reject.
        grid.items(
            items = skins,
            key = { it.sha256 },
        ) { item ->
            // The skin currently worn by the account is highlighted and cannot be removed
            val sel = account.skinHash == item.sha256
            // Clip comes before background and clickable so the fill and the click area follow the
            // control shape; padding comes last so it sits inside the border.
            Column(
                modifier = Modifier
                    .clip(AdShapes.control)
                    .background(if (sel) AdColors.accentSoft else AdColors.text.copy(alpha = 0.04f))
                    .border(
                        1.dp,
                        if (sel) AdColors.accent else AdColors.border.copy(alpha = 0.5f),
                        AdShapes.control
                    )
                    .clickable(
                        onClick = SkinUseFromLibraryAction(accounts, item),
                    )
                    .padding(Space.s),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PlayerHead(item.file, item.name, 56.dp)
                Text(
                    text = item.name,
                    style = AdType.secondary.copy(color = AdColors.text),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label is "In use" for the worn skin, "Slim" for ALEX and "Classic" for
                    // any other model; weight(1f) lets it fill the row so the button ends up at
                    // the right.
                    Text(
                        text = if (sel) "In use" else if (item.model == SkinModel.ALEX) "Slim" else "Classic",
                        style = AdType.secondary,
                        modifier = Modifier.weight(1f)
                    )
                    if (!sel) {
                        AdIconButton(
                            icon = AdIcons.trash,
                            contentDescription = "Remove ${item.name} from library",
                            size = 26.dp,
                            onClick = SkinRemoveFromLibraryAction(accounts, item)
                        )
                    }
                }
            }
        }
    }

}
