package com.talsanix.app.ui.pages

/** Ways a hosted server can be reached. */
internal enum class Reach {
    /**
     * Declaration order fixes ordinal and entries order; reordering changes both.
     */
    PLAYIT,

    ROUTER,

    WIFI,
}
