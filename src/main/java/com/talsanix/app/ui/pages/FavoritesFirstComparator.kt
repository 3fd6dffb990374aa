/*
 * Orders indexed server entries so those whose address is in the shared favourites set come first,
 * reading the set afresh on every comparison.
 */
package com.talsanix.app.ui.pages

import androidx.compose.runtime.MutableState
import com.talsanix.core.servers.ServerEntry

// Sorts favourited servers ahead of the rest.
internal class FavoritesFirstComparator(
    private val favorites: MutableState<Set<String>>,
) : Comparator<IndexedValue<ServerEntry>> {
    /**
     * Arguments are swapped because false sorts before true: a favourite and b not gives
     * compareValues(false, true), which is negative, so a goes first; equal status returns 0.
     */
    override fun compare(a: IndexedValue<ServerEntry>, b: IndexedValue<ServerEntry>): Int =
        compareValues(b.value.address in favorites.value, a.value.address in favorites.value)
}
