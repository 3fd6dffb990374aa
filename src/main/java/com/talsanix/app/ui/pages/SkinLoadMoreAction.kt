/*
 * Every field holds a reference to shared state, not a copy of its value, so one instance can be
 * created once and reused across pages.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.skin.OnlineSkin
import com.talsanix.core.skin.SkinCatalog
import kotlinx.coroutines.CoroutineScope

/**
 * Binds loadMore to its captured state so it can be passed around as a no-argument callback.
 */
private class SkinLoadMoreAction(
    private val scope: CoroutineScope,
    private val next: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val catalog: SkinCatalog,
    private val query: MutableState<String>,
    private val results: MutableState<List<OnlineSkin>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call reads the state holders as they are at that moment. When no cursor is left, the
     * call does nothing.
     */
    override fun invoke() = loadMore(scope, next, loading, catalog, query, results, error)
}
