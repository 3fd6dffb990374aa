package com.talsanix.app.ui.shell

import com.talsanix.app.state.Notice

/**
 * Maps a list index to the key of the notice at that index.
 */
internal fun NotificationsItemKey(
    items: List<Notice>,
    key: Notice.() -> Any,
) = { i: Int -> items[i].key() }
