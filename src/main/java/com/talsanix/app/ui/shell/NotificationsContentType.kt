package com.talsanix.app.ui.shell

import com.talsanix.app.state.Notice

/** @see NotificationsItemKey */
internal fun NotificationsContentType(
    items: List<Notice>,
    contentType: Notice.() -> Any?,
) = { i: Int -> items[i].contentType() }
