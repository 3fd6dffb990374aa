/*
 * Draws an image that fills its parent and is cropped, not stretched, to cover it.
 */
package com.talsanix.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/** Fills its (clipped) parent with [bitmap], cropped to cover it. */
@Composable
fun CoverImage(bitmap: ImageBitmap, modifier: Modifier = Modifier) {
    // Crop scales the image until it covers both sides of the parent, so whatever spills past the
    // parent's edges needs the parent to clip it.
    Image(bitmap, contentDescription = null, modifier = modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}
