package com.talsanix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.talsanix.app.ui.AdColors

/**
 * The Fireout emblem. At and below [BrandAssets.SmallThreshold] it renders the
 * lighter silhouette, above it the full art.
 */
@Composable
fun FireoutEmblem(size: Dp, modifier: Modifier = Modifier, tint: Color = AdColors.brandMark) {
    // The comparison is inclusive, so exactly 24.dp still picks the small silhouette and 25.dp
    // gets the full emblem.
    val art = painterResource(
        if (size <= BrandAssets.SmallThreshold) BrandAssets.EMBLEM_SMALL else BrandAssets.EMBLEM,
    )
    // Tint so one SVG serves both appearances: the mark colour is painted
    // through the art's alpha.
    Image(
        painter = art,
        contentDescription = "Fireout Client",
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
