package com.talsanix.core.auth

/** A skin of the Minecraft profile; [slim] is the "SLIM" variant. */
data class McSkin(val id: String, val url: String, val slim: Boolean)
