package com.talsanix.app.ui.pages

/** Maps a grid index to the key of the shot at that index. */
internal class ShotKeyAt(private val key: (Shot) -> Any, private val items: List<Shot>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
