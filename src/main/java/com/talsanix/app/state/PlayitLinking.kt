package com.talsanix.app.state

/** The in-progress link, if a flow is underway. */
data class PlayitLinking(val url: String, val message: String, val failed: Boolean = false)
