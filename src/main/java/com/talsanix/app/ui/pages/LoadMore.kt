/*
 * Centres a single "Load more" button across the full width of its row and passes the caller's
 * onLoadMore straight to the button as its click action.
 */
package com.talsanix.app.ui.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsanix.app.ui.components.AdButton

/** The "Load more" button on its own row under the Discover grid. */
@Composable
internal fun LoadMore(onLoadMore: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        AdButton("Load more", onLoadMore)
    }
}
