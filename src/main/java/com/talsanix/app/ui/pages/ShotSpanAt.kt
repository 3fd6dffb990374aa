package com.talsanix.app.ui.pages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the shot at that index. */
internal class ShotSpanAt(
    private val span: (LazyGridItemSpanScope, Shot) -> GridItemSpan,
    private val items: List<Shot>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged so span can read maxLineSpan; index must be in range.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
