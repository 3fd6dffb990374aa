package com.talsanix.app.ui.shell

/** Which tree a scene scatters along a ridge. */
enum class Trees { NONE, OAK, SPRUCE, CHERRY, FUNGUS, CHORUS }
