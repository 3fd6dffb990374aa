/*
 * Holds three small composables: a label-and-checkbox row, a loader that downloads a cape texture
 * on the IO dispatcher and exposes the outcome as state, and a renderer that cuts the front panel
 * out of a cape texture. CapeCard and CapePreviewPanel both load through rememberCapeFile and pass
 * the resulting path to CapeFront.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.talsanix.app.state.AppController
import com.talsanix.app.ui.AdColors
import com.talsanix.app.ui.AdShapes
import com.talsanix.app.ui.AdType
import com.talsanix.app.ui.Space
import com.talsanix.core.skin.OnlineCape

import java.nio.file.Path

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both the row click and the checkbox report through onChange. The row computes !checked and the
 * checkbox passes its own new value, so the two paths agree.
 */
@Composable
internal fun CheckOption(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Clipping before clickable keeps the ripple inside the control shape, and the label toggles
    // too.
    Row(
        Modifier.clip(AdShapes.control).clickable { onChange(!checked) }.padding(end = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(checkedColor = AdColors.accent, uncheckedColor = AdColors.textMuted),
        )
        Text(label, style = AdType.body)
    }
}

/** Resolves a cape texture file off the main thread; null until it is ready. */
@Composable
internal fun rememberCapeFile(app: AppController, cape: OnlineCape): Result<Path>? {
    // Keyed on the texture hash, so a different cape reloads while the same hash keeps its result.
    val result by produceState<Result<Path>?>(null, cape.textureHash) {
        // The download runs on the IO dispatcher so it does not block the UI thread. Its Result,
        // success or failure, becomes the state value and triggers a recomposition.
        value = withContext(Dispatchers.IO) { downloadCapeFile(app, cape) }
    }
    // Callers read null as still loading. produceState cancels the load if the caller leaves
    // composition.
    return result
}

/**
 * The front face of a Mojang cape atlas: the 10x16 panel at (1,1), in units
 * of width / 64, drawn with nearest-neighbour so it stays pixel art. Skipped
 * for textures that cannot be read or cut.
 */
@Composable
internal fun CapeFront(file: Path, modifier: Modifier) {
    // Decoded once per path rather than on every recomposition.
    val front = remember(file) {
        // Any failure in reading or cutting yields null instead of crashing the composition. This
        // includes ImageIO.read returning null for an unrecognised format, which makes src.width
        // throw.
        runCatching {
            val src = ImageIO.read(file.toFile())
            // Whole pixels per atlas unit: a 64-wide texture gives 1, so the cut is (1,1) at
            // 10x16, and a 128-wide one gives 2, so (2,2) at 20x32. Below 64 wide the size is zero
            // and the cut throws, which runCatching turns into null.
            val scale = src.width / CAPE_TEXTURE_WIDTH
            // Only the width is checked. A texture too short for the cut makes getSubimage throw,
            // which also ends as null.
            src.getSubimage(scale, scale, CAPE_FRONT_W * scale, CAPE_FRONT_H * scale).toComposeImageBitmap()
        }.getOrNull()
    }
    // When the texture could not be decoded, nothing is drawn and the space the caller reserved
    // stays empty.
    front?.let {
        Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
    }
}
